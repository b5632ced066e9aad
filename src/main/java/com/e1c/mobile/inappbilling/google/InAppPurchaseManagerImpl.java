/*
 * Bridges the Google Play Billing client and native code: native code calls the @Keep methods, and
 * results come back asynchronously through the static Native* callbacks, which receive
 * nativeHandle. The constructor starts the billing connection, and BillingSetupListener then opens
 * purchasePrefs, so every method that reads it needs setup to have succeeded first. syncPurchases
 * fills productDetailsMap and rewrites purchasePrefs, which maps product ids to receipts, each
 * being a purchase's original JSON followed directly by its signature. Purchase, consume,
 * acknowledge and validation calls then look products up in that map and receipts in those
 * preferences, and parsePurchase turns a stored receipt back into a Purchase.
 */
package com.e1c.mobile.inappbilling.google;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import androidx.annotation.Keep;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseManagerImpl implements PurchasesUpdatedListener {
	/**
	 * Passed back on every native callback; dispose sets it to 0.
	 */
	public long nativeHandle;
	public BillingClient billingClient;
	public Activity activity;
	/**
	 * Product id to ProductDetails, filled only by successful syncPurchases queries; purchase and
	 * lookup methods find nothing for ids never synced.
	 */
	public final HashMap productDetailsMap = new HashMap();
	/**
	 * Product id to stored receipt string; null until a successful billing setup.
	 */
	public SharedPreferences purchasePrefs;
	/**
	 * Purchase parsed by the latest validatePurchaseReceiptOld call, compared by
	 * isReceiptInHistory.
	 */
	public Purchase receiptPurchase;
	/**
	 * PurchaseHistoryRecord entries cached between validatePurchaseReceiptOld calls; syncPurchases
	 * and successful purchase updates clear it so the next validation queries history again.
	 */
	public final ArrayList purchaseHistory = new ArrayList();

	@Keep
	public void dispose()
	{
		if (billingClient != null)
		{
			billingClient.endConnection();
			billingClient = null;
		}
		// Zeroing the handle and dropping the activity follows ending the connection;
		// BillingSetupListener calls this when setup finishes after the activity is gone.
		nativeHandle = 0;
		activity = null;
	}
	
	@Keep
	public boolean connectedToInternet()
	{
		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// False both when there is no active network and when one exists but is not connected.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	@Keep
	public boolean purchasesSupported()
	{
		return billingClient != null && billingClient.isReady();
	}

	@Keep
	public boolean purchaseIsPurchased(String productId) {
		// Any stored receipt counts as purchased, whatever its acknowledgement state.
		return purchasePrefs.contains(productId);
	}

	@Keep
	public void getPurchasesList(boolean isPurchased, String[] productIds) {
		List productDetailsList = new ArrayList();
		for (String productId : productIds) {
			// With isPurchased true, ids that already have a stored receipt are skipped; with
			// false, every id is kept. Ids without synced details are always dropped. Example: ids
			// A (owned) and B (not owned) with isPurchased true give only B's details.
			if (!isPurchased || !purchasePrefs.contains(productId)) {
				ProductDetails productDetails = (ProductDetails) productDetailsMap.get(productId);
				if (productDetails != null) {
					productDetailsList.add(productDetails);
				}
			}
		}
		// Reported synchronously, possibly as an empty array.
		NativeQueryPurchases(nativeHandle, productDetailsList.toArray(new ProductDetails[productDetailsList.size()]));
	}
	
	public static native void NativeQueryPurchases(long nativeHandle, Object[] productDetails);

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean syncPurchases(String[] products, boolean isSubscription, boolean shouldVerify,
								 boolean onlyLocal) {
		// Returns false without querying while the client is not ready; true means a
		// NativeOnSyncPurchasesFinished callback is expected later.
		if (!billingClient.isReady()) {
			return false;
		}

		List productList = new ArrayList();
		final String productType = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;

		for (String productId : products) {
			productList.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(productType)
					.build());
		}

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		// Two asynchronous stages: product details first, then owned purchases of the same type,
		// chained inside this callback.
		billingClient.queryProductDetailsAsync(queryProductDetailsParams,
				(billingResult, productDetailsList) -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						SharedPreferences.Editor editor = purchasePrefs.edit();
						// Receipts of every returned product are erased before owned purchases are
						// re-added, so products no longer owned end up with no receipt.
						for (ProductDetails productDetails : productDetailsList) {
							editor.remove(productDetails.getProductId());
							productDetailsMap.put(productDetails.getProductId(), productDetails);
						}
						// commit writes synchronously, so the removals are stored before the
						// purchase query; the same editor is handed on and reused for the new
						// receipts.
						editor.commit();

						purchaseHistory.clear();

						QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
								.setProductType(productType)
								.build();

						billingClient.queryPurchasesAsync(queryPurchasesParams, (_billingResult, purchaseList) -> handleQueriedPurchases(shouldVerify, onlyLocal, editor, _billingResult, purchaseList));
					} else {
						// A null list tells native code the sync failed.
						NativeOnSyncPurchasesFinished(nativeHandle, null);
					}
				});

		return true;
	}

	/**
	 * Stores a receipt for each owned purchase and reports which product ids passed verification.
	 */
	private void handleQueriedPurchases(boolean shouldVerify, boolean onlyLocal, SharedPreferences.Editor editor, BillingResult billingResult, List purchaseList) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			List localVerifiedPurchases = null;
			// The list exists only when verification is requested, so without it the callback
			// always gets null.
			if (shouldVerify)
			{
				localVerifiedPurchases = new ArrayList();
			}
			for (Object object : purchaseList)
			{
				Purchase purchase = (Purchase)object;
				// Pending purchases are skipped and get no receipt.
				if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
				{
					continue;
				}
				// Only unacknowledged purchases are checked; acknowledged ones fall to the else
				// branch and are stored unchecked.
				if (shouldVerify && !purchase.isAcknowledged())
				{
					boolean verified = false;
					// Check the signature against the key from resources unless told not to
					if (!onlyLocal)
					{
						// Key comes from the google_inapps_key string resource; any exception
						// while decoding or verifying leaves verified false.
						String pubKey = getPubKeyFromRes();
						try
						{
							byte[] sign = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
							byte[] base64EncodedPublicKey = Base64.decode(pubKey, Base64.DEFAULT);
							KeyFactory keyFactory = KeyFactory.getInstance("RSA");
							PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(base64EncodedPublicKey));
							java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
							signature.initVerify(publicKey);
							// SHA1withRSA signature over the bytes of the purchase's original
							// JSON, checked against the Base64-decoded signature.
							signature.update(purchase.getOriginalJson().getBytes());
							verified = signature.verify(sign);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// onlyLocal accepts the purchase without a signature check; a purchase that
					// fails verification gets no receipt, so it reads as not purchased.
					if (onlyLocal || verified)
					{
						List products = purchase.getProducts();
						localVerifiedPurchases.addAll(products);
						for (Object product : products)
						{
							// Receipt format: original JSON immediately followed by the signature,
							// later split by parsePurchase.
							editor.putString((String)product, purchase.getOriginalJson() + purchase.getSignature());
						}
					}
				}
				else
				{
					List products = purchase.getProducts();
					for (Object product : products)
					{
						editor.putString((String)product, purchase.getOriginalJson() + purchase.getSignature());
					}
				}
			}
			editor.commit();
			// An empty verified list is reported as null, like a failure. Example: two
			// unacknowledged products with only one valid signature report a one-element array.
			if (localVerifiedPurchases != null && !localVerifiedPurchases.isEmpty())
			{
				String[] verifiedPurchases = new String[localVerifiedPurchases.size()];
				NativeOnSyncPurchasesFinished(nativeHandle, (String[])localVerifiedPurchases.toArray(verifiedPurchases));
				return;
			}
		}
		NativeOnSyncPurchasesFinished(nativeHandle, null);
	}

	public static native void NativeOnSyncPurchasesFinished(long nativeHandle, String[] verifiedPurchases);

	@Keep
	public static boolean checkServices(Activity activity) {
		// True only when Play services reports SUCCESS for the application context.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
	}
	
	
	@Keep
	public InAppPurchaseManagerImpl(long nativeHandle, Activity act) {
		this.nativeHandle = nativeHandle;
		activity = act;
		// setListener(this) routes every purchase result to onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(activity)
				.enablePendingPurchases()
				.setListener(this)
				.build();
		// Connection is asynchronous; the result arrives in
		// BillingSetupListener.onBillingSetupFinished.
		billingClient.startConnection(new BillingSetupListener(this));
	}
	
	public static native void NativeOnBillingSetupFinished(long nativeHandle);

	@Keep
	public boolean queryPurchaseProcess(String productId) {
		// Only products loaded by syncPurchases can be bought.
		ProductDetails productDetails = (ProductDetails) productDetailsMap.get(productId);
		if (productDetails != null) {
			BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
					BillingFlowParams.ProductDetailsParams.newBuilder();

			productDetailsParamsBuilder.setProductDetails(productDetails);

			if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
				List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
				if (subscriptionOfferDetails != null)
				{
					// A subscription is bought with the token of its first offer.
					productDetailsParamsBuilder.setOfferToken(subscriptionOfferDetails.get(0).getOfferToken());
				}
			}

			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(
							Arrays.asList(
									productDetailsParamsBuilder.build()
							)
					)
					.build();

			// OK means only that the flow launched; the outcome arrives later in
			// onPurchasesUpdated.
			BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				return true;
			} else {
				// Failures are reported to native code immediately as well as through the false
				// return.
				NativeFinishPurchase(nativeHandle, false, productId, null, new String[]{}, billingResult.getDebugMessage());
				return false;
			}
		} else {
			NativeFinishPurchase(nativeHandle, false, productId, null, new String[]{}, "Unknown product id");
			return false;
		}
	}

	/**
	 * Sends one NativeFinishPurchase per product of every purchase, or a single one with an empty
	 * product id when the result carries no purchases.
	 */
	public final void onPurchasesUpdated(BillingResult result, List list) {
		String[] productsInfo = new String[0];
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
			purchaseHistory.clear();
			for (Object o : list) {
				Purchase purchase = (Purchase) o;
				boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
				for (String productId : purchase.getProducts()) {
					if (purchased) {
						// Each purchased product's receipt is committed at once, so it is stored
						// before native code is told.
						SharedPreferences.Editor editor = purchasePrefs.edit();
						String sign = purchase.getSignature();
						editor.putString(productId, purchase.getOriginalJson() + sign);
						editor.commit();

						ProductDetails productDetails = (ProductDetails) productDetailsMap.get(productId);
						assert productDetails != null;

						// Keys and values alternate, e.g. TransactionId, order id, ProductId, id,
						// LocalizedTitle, title, CurrencyCode, code, ProductPrice, formatted
						// price, PaymentQuantity, empty string.
						ArrayList receiptArray = new ArrayList();

						receiptArray.add("TransactionId");
						receiptArray.add(purchase.getOrderId());
						receiptArray.add("ProductId");
						receiptArray.add(productId);
						receiptArray.add("LocalizedTitle");
						receiptArray.add(productDetails.getTitle());

						ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();

						if (oneTimePurchaseOfferDetails != null)
						{
							receiptArray.add("CurrencyCode");
							receiptArray.add(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
							receiptArray.add("ProductPrice");
							receiptArray.add(oneTimePurchaseOfferDetails.getFormattedPrice());
						}
						else
						{
							// Subscriptions take currency and price from the first pricing phase
							// of the first offer.
							List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
							if (subscriptionOfferDetails != null)
							{
								ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
								receiptArray.add("CurrencyCode");
								receiptArray.add(pricingPhase.getPriceCurrencyCode());
								receiptArray.add("ProductPrice");
								receiptArray.add(pricingPhase.getFormattedPrice());
							}
						}

						receiptArray.add("PaymentQuantity");
						receiptArray.add("");

						productsInfo = (String[]) receiptArray.toArray(new String[0]);
					}
					// The receipt is sent for pending purchases too, with purchased false.
					NativeFinishPurchase(nativeHandle, purchased, productId, purchase.getOriginalJson() + purchase.getSignature(), productsInfo, null);
				}
			}
		} else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			if (list != null) {
				for (Object o : list) {
					Purchase purchase = (Purchase) o;
					for (String productId : purchase.getProducts()) {
						NativeFinishPurchase(nativeHandle, false, productId, null, productsInfo, null);
					}
				}
			} else {
				// A cancel without purchases reports an empty product id.
				NativeFinishPurchase(nativeHandle, false, "", null, productsInfo, null);
			}
		} else {
			NativeFinishPurchase(nativeHandle, false, "", null, productsInfo, result.getDebugMessage());
		}
	}

	public static native void NativeFinishPurchase(long nativeHandle, boolean purchased,
												   String productId, String receipt, String[] productsInfo, String error);

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean queryConsumeProcess(String productId) {
		// False when no receipt is stored; true means NativeFinishConsume will follow.
		if (purchasePrefs.contains(productId)) {
			String receipt = purchasePrefs.getString(productId, null);
			Purchase purchase = parsePurchase(receipt);
			ConsumeParams consumeParams =
					ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

			ConsumeResponseListener listener = (billingResult, outToken) -> {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					SharedPreferences.Editor editor = purchasePrefs.edit();
					// Removing the receipt makes purchaseIsPurchased return false for this
					// product.
					editor.remove(productId);
					editor.commit();

					NativeFinishConsume(nativeHandle, true);
				}
				else
				{
					NativeFinishConsume(nativeHandle, false);
				}
			};

			billingClient.consumeAsync(consumeParams, listener);
			return true;
		}
		else
		{
			return false;
		}
	}

	public static native void NativeFinishConsume(long nativeHandle, boolean success);

	// The stored receipt is the original JSON followed directly by the signature
	public static Purchase parsePurchase(String receipt) {
		// Returns null when the receipt is not valid JSON.
		Purchase purchase = null;
		try {
			JSONObject json = new JSONObject(receipt);
			// The re-serialised JSON's length marks where the signature starts, which requires
			// toString to reproduce the stored JSON text exactly.
			String sign = receipt.substring(json.toString().length());
			purchase = new Purchase(json.toString(), sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return purchase;
	}

	@Keep
	public static String getProductDetailsId(Object productDetails) {
		return ((ProductDetails)productDetails).getProductId();
	}

	@Keep
	public static String getProductDetailsTitle(Object productDetails) {
		return ((ProductDetails)productDetails).getTitle();
	}

	@Keep
	public static String getProductDetailsDescription(Object productDetails) {
		return ((ProductDetails)productDetails).getDescription();
	}

	@Keep
	public static long getProductDetailsPriceAmountMicros(Object productDetails) {
		// Tries the one-time price first, then the first pricing phase of the first subscription
		// offer, and otherwise returns 0. Micros: 1990000 means 1.99.
		ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = ((ProductDetails)productDetails).getOneTimePurchaseOfferDetails();
		if (oneTimePurchaseOfferDetails != null) {
			return oneTimePurchaseOfferDetails.getPriceAmountMicros();
		}

		List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = ((ProductDetails)productDetails).getSubscriptionOfferDetails();
		if (subscriptionOfferDetails != null) {
			ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
			return pricingPhase.getPriceAmountMicros();
		}

		return 0L;
	}

	@Keep
	public static String getProductDetailsPriceCurrencyCode(Object productDetails) {
		// Same lookup order as the price amount; null when neither offer kind exists.
		ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = ((ProductDetails)productDetails).getOneTimePurchaseOfferDetails();
		if (oneTimePurchaseOfferDetails != null) {
			return oneTimePurchaseOfferDetails.getPriceCurrencyCode();
		}

		List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = ((ProductDetails)productDetails).getSubscriptionOfferDetails();
		if (subscriptionOfferDetails != null) {
			ProductDetails.PricingPhase pricingPhase = subscriptionOfferDetails.get(0).getPricingPhases().getPricingPhaseList().get(0);
			return pricingPhase.getPriceCurrencyCode();
		}

		return null;
	}

	@Keep
	public static boolean isPurchaseAutoRenewing(Object purchase) {
		return ((Purchase)purchase).isAutoRenewing();
	}

	@Keep
	public static String getPurchaseOrderId(Object purchase) {
		return ((Purchase)purchase).getOrderId();
	}

	@Keep
	public static String getPurchasePackageName(Object purchase) {
		return ((Purchase)purchase).getPackageName();
	}

	@Keep
	public static String[] getPurchaseProductIds(Object purchase) {
		List<String> products = ((Purchase)purchase).getProducts();
		return products.toArray(new String[products.size()]);
	}

	@Keep
	public static long getPurchaseTime(Object purchase) {
		return ((Purchase)purchase).getPurchaseTime();
	}

	@Keep
	public static int getPurchaseState(Object purchase) {
		return ((Purchase)purchase).getPurchaseState();
	}

	@Keep
	public static String getPurchaseToken(Object purchase) {
		return ((Purchase)purchase).getPurchaseToken();
	}

	@Keep
	public boolean checkAcknowledged(String productId) {
		// Reads the acknowledged flag from the stored JSON, so it reflects the state when the
		// receipt was last written.
		if (purchasePrefs.contains(productId)) {
			String receipt = purchasePrefs.getString(productId, null);
			Purchase purchase = parsePurchase(receipt);
			return purchase.isAcknowledged();
		}
		else
		{
			return false;
		}
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean queryAcknowledgeProcess(String productId, boolean needUpdateList) {
		if (purchasePrefs.contains(productId)) {
			String receipt = purchasePrefs.getString(productId, null);
			Purchase purchase = parsePurchase(receipt);
			// Only purchased and not yet acknowledged receipts are sent; otherwise false is
			// returned and no callback follows.
			if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();

				AcknowledgePurchaseResponseListener listener = billingResult -> {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						ProductDetails productDetails;
						// With needUpdateList and known details, the receipt is removed and all
						// owned purchases of that type stored again, so the saved JSON shows the
						// acknowledged state.
						if (needUpdateList && (productDetails = (ProductDetails)productDetailsMap.get(productId)) != null)
						{
							SharedPreferences.Editor editor = purchasePrefs.edit();
							editor.remove(productId);
							editor.commit();
							String productType = productDetails.getProductType();
							QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
									.setProductType(productType)
									.build();
							billingClient.queryPurchasesAsync(queryPurchasesParams, (_billingResult, purchaseList) -> {
								if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									for (Purchase ownedPurchase : purchaseList) {
										if (ownedPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
											for (String ownedProductId : ownedPurchase.getProducts()) {
												editor.putString(ownedProductId, ownedPurchase.getOriginalJson() + ownedPurchase.getSignature());
											}
										}
									}
									editor.commit();
								}

								// Success is reported even if the re-query fails, because the
								// acknowledgement itself succeeded.
								NativeFinishAcknowledge(nativeHandle, true);
							});
						}
						else
						{
							NativeFinishAcknowledge(nativeHandle, true);
						}
					}
					else
					{
						NativeFinishAcknowledge(nativeHandle, false);
					}
				};

				billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public static native void NativeFinishAcknowledge(long nativeHandle, boolean success);

	@Keep
	public String getPurchaseReceipt(String productId) {
		// Returns an empty string when no receipt is stored.
		return purchasePrefs.getString(productId, "");
	}

	@Keep
	public Object getReceiptData(String receipt) {
		return parsePurchase(receipt);
	}
	
	@Keep
	public String getPubKeyFromRes() {
		Resources resources = activity.getResources();
		String key = null;
		// The resource is looked up by name at run time; null is returned when it does not exist.
		int resourceId = resources.getIdentifier("google_inapps_key", "string", activity.getPackageName());
		if (resourceId != 0) {
			try
			{
				key = resources.getString(resourceId);
			} catch(Resources.NotFoundException e){}
		}
		return key;
	}

	@Keep
	public void validatePurchaseReceiptOld(String receipt) {
		receiptPurchase = parsePurchase(receipt);
		// History is queried only while the cache is empty; later calls reuse it until a sync or
		// purchase update clears it.
		if (purchaseHistory.isEmpty() && receiptPurchase != null) {
			// The receipt's first product picks the product type to query; unknown products skip
			// the query.
			ProductDetails productDetails = (ProductDetails)productDetailsMap.get(receiptPurchase.getProducts().get(0));
			if (productDetails != null) {
				QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
						.setProductType(productDetails.getProductType())
						.build();
				billingClient.queryPurchaseHistoryAsync(params, (result, list) -> {
					if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
						purchaseHistory.addAll(list);
					}
					NativeReceiptValidationFinish(nativeHandle, isReceiptInHistory());
				});
			}
			else
				NativeReceiptValidationFinish(nativeHandle, isReceiptInHistory());
		}
		else
			NativeReceiptValidationFinish(nativeHandle, isReceiptInHistory());
	}

	public final boolean isReceiptInHistory() {
		if (receiptPurchase != null) {
			for (Object object : purchaseHistory) {
				PurchaseHistoryRecord purchaseHistoryRecord = (PurchaseHistoryRecord)object;
				// A receipt matches only when both purchase token and purchase time equal a
				// history record's.
				if (purchaseHistoryRecord.getPurchaseToken().compareTo(receiptPurchase.getPurchaseToken()) == 0 &&
						purchaseHistoryRecord.getPurchaseTime() == receiptPurchase.getPurchaseTime()) {
					return true;
				}
			}
		}
		return false;
	}

	public static native void NativeReceiptValidationFinish(long nativeHandle, boolean result);

	@Keep
	public boolean validatePurchaseReceipt(String receiptString, String pubKey) {
		// Same SHA1withRSA check as in sync, with a caller-supplied key; any exception, including
		// one from an unparseable receipt, yields false.
		Purchase purchase = parsePurchase(receiptString);
		try
		{
			byte[] sign = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
			byte[] base64EncodedPublicKey = Base64.decode(pubKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(base64EncodedPublicKey));
			java.security.Signature signature = java.security.Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			signature.update(purchase.getOriginalJson().getBytes());
			return signature.verify(sign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
