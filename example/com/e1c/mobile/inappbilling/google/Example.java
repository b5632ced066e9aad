package com.e1c.mobile.inappbilling.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The host platform's part, run under Robolectric with Google Play's billing stand-in:
 * mvn -q test -Dtest=Example -Dproducts=premium,coins,gems -Dbuy=premium
 * It prints the manager's answers and every call that the host receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPlatformStandIn.class, PlayBillingStandIn.ShadowBuilder.class})
public class Example {
	private static final long NATIVE_HANDLE = 42;

	@Test
	public void run() {
		// An unset or empty property gives one empty id here, since "".split(",") returns an array
		// holding one empty string rather than an empty array.
		String[] products = System.getProperty("products", "").split(",");
		String buy = System.getProperty("buy", "");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		InAppPurchaseManagerImpl manager = new InAppPurchaseManagerImpl(NATIVE_HANDLE, activity);
		// Besides printing the setup call, this idle lets the posted setup answer mark the client
		// ready; the sync calls below need that, as a sync made before setup finishes returns
		// false.
		printHostCalls();
		System.out.println("checkServices: " + InAppPurchaseManagerImpl.checkServices(activity));
		System.out.println("connectedToInternet: " + manager.connectedToInternet());
		System.out.println("purchasesSupported: " + manager.purchasesSupported());
		System.out.println("syncPurchases(in-app): " + manager.syncPurchases(products, false, true, false));
		printHostCalls();
		System.out.println("syncPurchases(subscriptions): " + manager.syncPurchases(products, true, true, false));
		printHostCalls();
		manager.getPurchasesList(false, products);
		printHostCalls();
		System.out.println("queryPurchaseProcess(" + buy + "): " + manager.queryPurchaseProcess(buy));
		printHostCalls();
		manager.dispose();
	}

	private static void printHostCalls() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Object[] call : HostPlatformStandIn.calls) {
			if (!call[0].equals("NativeQueryPurchases")) {
				System.out.println("host <- " + Arrays.deepToString(call));
			} else {
				// Product details are printed field by field through the manager's static getters,
				// which take them as plain Objects.
				System.out.println("host <- [NativeQueryPurchases, " + call[1] + ", " + ((Object[]) call[2]).length + " products]");
				for (Object productDetails : (Object[]) call[2]) {
					System.out.println("  " + InAppPurchaseManagerImpl.getProductDetailsId(productDetails)
							+ ": " + InAppPurchaseManagerImpl.getProductDetailsTitle(productDetails)
							+ " - " + InAppPurchaseManagerImpl.getProductDetailsDescription(productDetails)
							+ ", " + InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(productDetails)
							+ " micros " + InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(productDetails));
				}
			}
		}
		// Clearing keeps each call from being printed again after a later step.
		HostPlatformStandIn.calls.clear();
	}
}
