// Stand-in for the host platform, the native code behind InAppPurchaseManagerImpl's static native methods, which
// can't be had here. A Robolectric shadow: each call that the host would receive is recorded (its name, then its
// arguments) for the example to print and the tests to read. Nothing more.
package com.e1c.mobile.inappbilling.google;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(InAppPurchaseManagerImpl.class)
public class HostPlatformStandIn {
	public static final List<Object[]> calls = new ArrayList<>();

	@Resetter
	public static void reset() {
		calls.clear();
	}

	@Implementation
	protected static void NativeOnBillingSetupFinished(long nativeHandle) {
		calls.add(new Object[]{"NativeOnBillingSetupFinished", nativeHandle});
	}

	@Implementation
	protected static void NativeOnSyncPurchasesFinished(long nativeHandle, String[] verifiedPurchases) {
		calls.add(new Object[]{"NativeOnSyncPurchasesFinished", nativeHandle, verifiedPurchases});
	}

	@Implementation
	protected static void NativeQueryPurchases(long nativeHandle, Object[] productDetails) {
		calls.add(new Object[]{"NativeQueryPurchases", nativeHandle, productDetails});
	}

	@Implementation
	protected static void NativeFinishPurchase(long nativeHandle, boolean purchased, String productId, String receipt,
											   String[] productsInfo, String error) {
		calls.add(new Object[]{"NativeFinishPurchase", nativeHandle, purchased, productId, receipt, productsInfo, error});
	}

	@Implementation
	protected static void NativeFinishConsume(long nativeHandle, boolean success) {
		calls.add(new Object[]{"NativeFinishConsume", nativeHandle, success});
	}

	@Implementation
	protected static void NativeFinishAcknowledge(long nativeHandle, boolean success) {
		calls.add(new Object[]{"NativeFinishAcknowledge", nativeHandle, success});
	}

	@Implementation
	protected static void NativeReceiptValidationFinish(long nativeHandle, boolean result) {
		calls.add(new Object[]{"NativeReceiptValidationFinish", nativeHandle, result});
	}
}
