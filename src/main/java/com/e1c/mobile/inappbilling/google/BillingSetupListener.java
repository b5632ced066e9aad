/*
 * Receives the billing client's setup result. While the manager still has an activity, it opens
 * the purchase store on success and notifies native code; otherwise it disposes the manager.
 */
package com.e1c.mobile.inappbilling.google;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class BillingSetupListener implements BillingClientStateListener {
	public final InAppPurchaseManagerImpl manager;

	public BillingSetupListener(InAppPurchaseManagerImpl manager)
	{
		this.manager = manager;
	}

	@Override
	public final void onBillingSetupFinished(BillingResult result) {
		if (manager.activity != null)
		{
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				// The file name is the package name plus a fixed suffix, so each app keeps its own
				// owned-purchase records. purchasePrefs stays unset when setup fails.
				manager.purchasePrefs = manager.activity.getSharedPreferences(manager.activity.getApplicationContext().getPackageName() + "_ownedPurchasesInfo", Context.MODE_PRIVATE);
			}
			InAppPurchaseManagerImpl.NativeOnBillingSetupFinished(manager.nativeHandle);
		}
		else
			manager.dispose();
	}

	@Override
	public final void onBillingServiceDisconnected() {

	}
}
