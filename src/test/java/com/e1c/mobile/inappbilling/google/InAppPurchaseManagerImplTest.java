package com.e1c.mobile.inappbilling.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPlatformStandIn.class, PlayBillingStandIn.ShadowBuilder.class})
public class InAppPurchaseManagerImplTest {
	private static final long HANDLE = 7;
	private static final String[] PRODUCTS = {"premium", "coins", "gems"};
	private static final String[] NO_INFO = {};

	private Activity activity;
	private InAppPurchaseManagerImpl manager;

	@Before
	public void connect() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new InAppPurchaseManagerImpl(HANDLE, activity);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Throws IndexOutOfBoundsException when nothing has been recorded, so callers assert only
	// after a step that reaches the host.
	private static Object[] lastHostCall() {
		return HostPlatformStandIn.calls.get(HostPlatformStandIn.calls.size() - 1);
	}

	private void syncAll() {
		manager.syncPurchases(PRODUCTS, false, false, false);
		manager.syncPurchases(new String[]{"monthly"}, true, false, false);
		idle();
	}

	private String buy(String productId) {
		((PlayBillingStandIn) manager.billingClient).payNextFlow();
		manager.queryPurchaseProcess(productId);
		idle();
		return manager.getPurchaseReceipt(productId);
	}

	@Test
	public void connectTellsTheHostAndDisposeEndsIt() {
		// The setup call is the last one recorded because connect idled and nothing else has
		// reached the host yet.
		assertArrayEquals(new Object[]{"NativeOnBillingSetupFinished", HANDLE}, lastHostCall());
		assertTrue(manager.purchasesSupported());
		BillingClient billingClient = manager.billingClient;
		manager.dispose();
		assertFalse(manager.purchasesSupported());
		assertFalse(billingClient.isReady());
	}

	@Test
	public void setupFinishingAfterDisposeDisposesAndNothingSyncsBeforeIt() {
		// Clearing drops the first manager's setup call, so the emptiness checked at the end
		// covers only the late manager.
		HostPlatformStandIn.calls.clear();
		InAppPurchaseManagerImpl late = new InAppPurchaseManagerImpl(HANDLE, activity);
		// No idle has run, so the posted setup answer is still pending and the sync is refused.
		assertFalse(late.syncPurchases(PRODUCTS, false, false, false));
		late.dispose();
		// The setup answer now arrives for a manager already disposed, and it must not reach the
		// host.
		idle();
		assertTrue(HostPlatformStandIn.calls.isEmpty());
	}

	@Test
	public void checkServicesFindsNoPlayServicesOnThisDevice() {
		assertFalse(InAppPurchaseManagerImpl.checkServices(activity));
	}

	@Test
	public void connectedToInternetFollowsTheActiveNetwork() {
		assertTrue(manager.connectedToInternet());
		// Robolectric starts with a connected active network; clearing it makes the check false.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(manager.connectedToInternet());
	}

	@Test
	public void syncCachesProductDetailsAndStoresOwnedPurchases() {
		syncAll();
		String receipt = buy("premium");
		manager.purchasePrefs.edit().clear().commit();
		assertTrue(manager.syncPurchases(PRODUCTS, false, false, false));
		idle();
		// With verification off the host gets null instead of a list of verified products.
		assertArrayEquals(new Object[]{"NativeOnSyncPurchasesFinished", HANDLE, null}, lastHostCall());
		// gems is absent because no in-app details came back for it, and monthly remains from
		// syncAll's subscription sync, so the map accumulates across syncs.
		assertEquals(Set.of("premium", "coins", "monthly"), manager.productDetailsMap.keySet());
		assertEquals(receipt, manager.getPurchaseReceipt("premium"));
	}

	@Test
	public void syncVerifiesOnlyUnacknowledgedPurchases() {
		syncAll();
		buy("premium");
		buy("coins");
		// Acknowledging coins leaves premium as the only unacknowledged purchase, the one the two
		// verifying syncs below act on.
		manager.queryAcknowledgeProcess("coins", false);
		idle();
		// No key in resources: the unacknowledged purchase is neither stored nor reported
		manager.syncPurchases(PRODUCTS, false, true, false);
		idle();
		assertArrayEquals(new Object[]{"NativeOnSyncPurchasesFinished", HANDLE, null}, lastHostCall());
		assertFalse(manager.purchaseIsPurchased("premium"));
		assertTrue(manager.purchaseIsPurchased("coins"));
		// With the last argument true the same unacknowledged premium is stored and named to the
		// host, while coins, already acknowledged, stays purchased through both syncs.
		manager.syncPurchases(PRODUCTS, false, true, true);
		idle();
		assertArrayEquals(new Object[]{"NativeOnSyncPurchasesFinished", HANDLE, new String[]{"premium"}}, lastHostCall());
		assertTrue(manager.purchaseIsPurchased("premium"));
	}

	@Test
	public void purchasesListGivesKnownProductsWithTheirDetails() {
		syncAll();
		// gems has no cached details, so two entries come back in request order: 2990000 micros is
		// 2.99 in USD and 4490000 is 4.49 in EUR, the "$2.99" and "€4.49" shown in the purchase
		// info.
		manager.getPurchasesList(false, new String[]{"premium", "gems", "monthly"});
		Object[] details = (Object[]) lastHostCall()[2];
		assertEquals(2, details.length);
		assertEquals("premium", InAppPurchaseManagerImpl.getProductDetailsId(details[0]));
		assertEquals("Premium (Example app)", InAppPurchaseManagerImpl.getProductDetailsTitle(details[0]));
		assertEquals("Unlocks every feature", InAppPurchaseManagerImpl.getProductDetailsDescription(details[0]));
		assertEquals(2990000L, InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(details[0]));
		assertEquals("USD", InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(details[0]));
		assertEquals(4490000L, InAppPurchaseManagerImpl.getProductDetailsPriceAmountMicros(details[1]));
		assertEquals("EUR", InAppPurchaseManagerImpl.getProductDetailsPriceCurrencyCode(details[1]));
	}

	@Test
	public void purchasesListOfUnpurchasedLeavesOwnedProductsOut() {
		syncAll();
		buy("premium");
		// Of the three, premium is owned and gems has no details, which leaves only coins.
		manager.getPurchasesList(true, PRODUCTS);
		Object[] details = (Object[]) lastHostCall()[2];
		assertEquals(1, details.length);
		assertEquals("coins", InAppPurchaseManagerImpl.getProductDetailsId(details[0]));
	}

	@Test
	public void paidPurchaseGivesTheReceiptAndItsPairs() {
		syncAll();
		String receipt = buy("premium");
		String orderId = InAppPurchaseManagerImpl.getPurchaseOrderId(manager.getReceiptData(receipt));
		// The product info is a flat list of name, value pairs; PaymentQuantity is empty and the
		// error is null on success.
		assertArrayEquals(new Object[]{"NativeFinishPurchase", HANDLE, true, "premium", receipt,
				new String[]{"TransactionId", orderId, "ProductId", "premium", "LocalizedTitle", "Premium (Example app)",
						"CurrencyCode", "USD", "ProductPrice", "$2.99", "PaymentQuantity", ""}, null}, lastHostCall());
		assertTrue(manager.purchaseIsPurchased("premium"));
		buy("monthly");
		// Indexes 6 to 9 are the fourth and fifth pairs, so this checks the subscription's own
		// currency and price.
		assertArrayEquals(new String[]{"CurrencyCode", "EUR", "ProductPrice", "€4.49"},
				Arrays.copyOfRange((String[]) lastHostCall()[5], 6, 10));
	}

	@Test
	public void unknownUnpaidAndFailedPurchasesTellTheHost() {
		// With nothing synced the product is unknown, so the manager refuses at once and tells the
		// host without any looper step.
		assertFalse(manager.queryPurchaseProcess("premium"));
		assertArrayEquals(new Object[]{"NativeFinishPurchase", HANDLE, false, "premium", null, NO_INFO, "Unknown product id"}, lastHostCall());
		syncAll();
		assertTrue(manager.queryPurchaseProcess("premium"));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishPurchase", HANDLE, false, "", null, NO_INFO, null}, lastHostCall());
		assertFalse(manager.purchaseIsPurchased("premium"));
		// An error result passes its debug message to the host as the error text.
		manager.onPurchasesUpdated(BillingResult.newBuilder()
				.setResponseCode(BillingClient.BillingResponseCode.ERROR).setDebugMessage("Play failed").build(), null);
		assertArrayEquals(new Object[]{"NativeFinishPurchase", HANDLE, false, "", null, NO_INFO, "Play failed"}, lastHostCall());
	}

	@Test
	public void consumeRemovesThePurchase() {
		syncAll();
		buy("premium");
		assertTrue(manager.queryConsumeProcess("premium"));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishConsume", HANDLE, true}, lastHostCall());
		assertFalse(manager.purchaseIsPurchased("premium"));
		// With the stored receipt gone there is nothing left to consume, so the call is refused.
		assertFalse(manager.queryConsumeProcess("premium"));
	}

	@Test
	public void consumeAndAcknowledgeOfAPurchasePlayNoLongerHoldsFail() {
		syncAll();
		String receipt = buy("premium");
		manager.queryConsumeProcess("premium");
		idle();
		manager.purchasePrefs.edit().putString("premium", receipt).commit();
		assertTrue(manager.queryConsumeProcess("premium"));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishConsume", HANDLE, false}, lastHostCall());
		assertTrue(manager.queryAcknowledgeProcess("premium", false));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishAcknowledge", HANDLE, false}, lastHostCall());
	}

	@Test
	public void acknowledgeUpdatesTheStoredPurchaseOnlyWhenAsked() {
		syncAll();
		buy("premium");
		buy("coins");
		assertFalse(manager.checkAcknowledged("premium"));
		// Passing true rewrites the stored receipt as acknowledged, which checkAcknowledged then
		// sees and which makes a second acknowledge refuse.
		assertTrue(manager.queryAcknowledgeProcess("premium", true));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishAcknowledge", HANDLE, true}, lastHostCall());
		assertTrue(manager.checkAcknowledged("premium"));
		assertFalse(manager.queryAcknowledgeProcess("premium", false));
		// With false, Play acknowledges coins and the host hears success, but the stored receipt
		// still reads unacknowledged.
		assertTrue(manager.queryAcknowledgeProcess("coins", false));
		idle();
		assertArrayEquals(new Object[]{"NativeFinishAcknowledge", HANDLE, true}, lastHostCall());
		assertFalse(manager.checkAcknowledged("coins"));
		// gems was never bought, so there is no receipt to acknowledge or read.
		assertFalse(manager.queryAcknowledgeProcess("gems", false));
		assertFalse(manager.checkAcknowledged("gems"));
	}

	@Test
	public void receiptDataIsReadByThePurchaseReaders() throws Exception {
		syncAll();
		String receipt = buy("monthly");
		Object purchase = manager.getReceiptData(receipt);
		assertTrue(InAppPurchaseManagerImpl.isPurchaseAutoRenewing(purchase));
		assertTrue(InAppPurchaseManagerImpl.getPurchaseOrderId(purchase).startsWith("GPA."));
		assertEquals(activity.getPackageName(), InAppPurchaseManagerImpl.getPurchasePackageName(purchase));
		assertArrayEquals(new String[]{"monthly"}, InAppPurchaseManagerImpl.getPurchaseProductIds(purchase));
		assertEquals(new JSONObject(receipt).getLong("purchaseTime"), InAppPurchaseManagerImpl.getPurchaseTime(purchase));
		assertEquals(Purchase.PurchaseState.PURCHASED, InAppPurchaseManagerImpl.getPurchaseState(purchase));
		assertEquals(new JSONObject(receipt).getString("purchaseToken"), InAppPurchaseManagerImpl.getPurchaseToken(purchase));
		// An unbought product gives an empty receipt, and text that isn't purchase JSON gives null
		// rather than an exception.
		assertEquals("", manager.getPurchaseReceipt("coins"));
		assertNull(manager.getReceiptData("not a receipt"));
	}

	@Test
	public void receiptIsLookedUpInThePurchaseHistory() {
		syncAll();
		String receipt = buy("premium");
		manager.validatePurchaseReceiptOld(receipt);
		idle();
		assertArrayEquals(new Object[]{"NativeReceiptValidationFinish", HANDLE, true}, lastHostCall());
		manager.validatePurchaseReceiptOld(receipt.replace("token-", "forged-"));
		idle();
		assertArrayEquals(new Object[]{"NativeReceiptValidationFinish", HANDLE, false}, lastHostCall());
	}

	@Test
	public void receiptSignatureIsCheckedAgainstThePublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair key = generator.generateKeyPair();
		String json = new JSONObject().put("productId", "premium").put("purchaseToken", "token-1").toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		signature.update(json.getBytes());
		// The receipt is the purchase JSON with the Base64 signature appended directly, and the
		// key is the Base64 of the X.509-encoded public key.
		String receipt = json + Base64.getEncoder().encodeToString(signature.sign());
		String pubKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		assertTrue(manager.validatePurchaseReceipt(receipt, pubKey));
		// Changing premium to coins in the JSON breaks the SHA1withRSA signature, and a key from a
		// second pair can't verify the original either.
		assertFalse(manager.validatePurchaseReceipt(receipt.replace("premium", "coins"), pubKey));
		String otherKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		assertFalse(manager.validatePurchaseReceipt(receipt, otherKey));
	}

	@Test
	public void pubKeyComesFromTheStringResource() {
		assertEquals("", manager.getPubKeyFromRes());
	}
}
