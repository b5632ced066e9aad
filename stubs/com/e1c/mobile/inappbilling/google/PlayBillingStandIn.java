// Stand-in for Google Play's billing service (the Play Store app that answers a BillingClient), which can't be had
// here. ShadowBuilder makes BillingClient.newBuilder(...).build() hand it out under Robolectric. It sells the products
// of stubs/catalogue.json, keeps the purchases it makes (owned, and in the history once consumed too), and answers on
// the main looper as Play does. A billing flow answers unpaid (USER_CANCELED) unless a test's own call to payNextFlow()
// makes the next one pay. It holds no Google key: its purchases carry no valid signature.
package com.e1c.mobile.inappbilling.google;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends BillingClient {
	private final PurchasesUpdatedListener listener;
	private final Handler mainLooper = new Handler(Looper.getMainLooper());
	private final Map<String, ProductDetails> catalogue = new HashMap<>();
	private final List<Purchase> owned = new ArrayList<>();
	private final List<Purchase> history = new ArrayList<>();
	private boolean ready;
	private boolean payNextFlow;
	private int orders;

	@Implements(BillingClient.Builder.class)
	public static class ShadowBuilder {
		@RealObject
		private BillingClient.Builder builder;
		private PurchasesUpdatedListener listener;

		@Implementation
		protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return builder;
		}

		@Implementation
		protected BillingClient build() {
			return new PlayBillingStandIn(listener);
		}
	}

	PlayBillingStandIn(PurchasesUpdatedListener listener) {
		this.listener = listener;
		try {
			// ProductDetails is made only from Play's JSON, by a constructor the library keeps to itself
			Constructor<ProductDetails> fromJson = ProductDetails.class.getDeclaredConstructor(String.class);
			fromJson.setAccessible(true);
			JSONArray products = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs", "catalogue.json")), StandardCharsets.UTF_8));
			for (int i = 0; i < products.length(); i++) {
				ProductDetails productDetails = fromJson.newInstance(products.getJSONObject(i).toString());
				catalogue.put(productDetails.getProductId(), productDetails);
			}
		} catch (Exception e) {
			throw new IllegalStateException("stubs/catalogue.json can't be read", e);
		}
	}

	/** A test's own call: the next billing flow pays. */
	public void payNextFlow() {
		payNextFlow = true;
	}

	private static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	private List<Purchase> ofType(List<Purchase> purchases, String productType) {
		List<Purchase> found = new ArrayList<>();
		for (Purchase purchase : purchases) {
			if (catalogue.get(purchase.getProducts().get(0)).getProductType().equals(productType)) {
				found.add(purchase);
			}
		}
		return found;
	}

	private int ownedIndex(String purchaseToken) {
		for (int i = 0; i < owned.size(); i++) {
			if (owned.get(i).getPurchaseToken().equals(purchaseToken)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void startConnection(BillingClientStateListener setupListener) {
		// Always reports OK once the main looper runs, while the library's result depends on the
		// Play Store's billing service being present and reachable.
		mainLooper.post(() -> {
			ready = true;
			setupListener.onBillingSetupFinished(result(BillingResponseCode.OK));
		});
	}

	@Override
	public void endConnection() {
		ready = false;
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	@Override
	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
		List<ProductDetails> found = new ArrayList<>();
		for (Object object : params.zza()) {
			QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) object;
			ProductDetails productDetails = catalogue.get(product.zza());
			if (productDetails != null && productDetails.getProductType().equals(product.zzb())) {
				found.add(productDetails);
			}
		}
		mainLooper.post(() -> responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
	}

	@Override
	public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
		List<Purchase> found = ofType(owned, params.zza());
		mainLooper.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
	}

	@Override
	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		try {
			for (Purchase purchase : ofType(history, params.zza())) {
				records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		mainLooper.post(() -> responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records));
	}

	@Override
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		// Only the first product params entry is read and the activity is ignored, while the
		// library shows Play's purchase screen on that activity.
		ProductDetails productDetails = ((BillingFlowParams.ProductDetailsParams) params.zzh().get(0)).zza();
		boolean pays = payNextFlow;
		payNextFlow = false;
		mainLooper.post(() -> {
			if (!pays) {
				listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
				return;
			}
			Purchase purchase;
			try {
				orders++;
				JSONObject json = new JSONObject()
						.put("orderId", "GPA.0000-" + orders)
						.put("packageName", RuntimeEnvironment.getApplication().getPackageName())
						.put("productId", productDetails.getProductId())
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("purchaseToken", "token-" + orders + "-" + productDetails.getProductId())
						.put("quantity", 1)
						.put("autoRenewing", productDetails.getProductType().equals(ProductType.SUBS))
						.put("acknowledged", false);
				purchase = new Purchase(json.toString(), "");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			owned.add(purchase);
			history.add(purchase);
			List<Purchase> purchases = new ArrayList<>();
			purchases.add(purchase);
			listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases);
		});
		return result(BillingResponseCode.OK);
	}

	@Override
	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		int index = ownedIndex(params.getPurchaseToken());
		if (index >= 0) {
			owned.remove(index);
		}
		int responseCode = index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		mainLooper.post(() -> responseListener.onConsumeResponse(result(responseCode), params.getPurchaseToken()));
	}

	@Override
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		int index = ownedIndex(params.getPurchaseToken());
		if (index >= 0) {
			Purchase purchase = owned.get(index);
			try {
				String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
				owned.set(index, new Purchase(json, purchase.getSignature()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		int responseCode = index >= 0 ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		mainLooper.post(() -> responseListener.onAcknowledgePurchaseResponse(result(responseCode)));
	}

	// The rest of BillingClient is not used by the manager
	@Override public int getConnectionState() { throw new UnsupportedOperationException(); }
	@Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
	@Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
	@Override public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
	@Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
	@Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
	@Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
	@Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
	@Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
	@Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
	@Override public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
	@Override public void queryPurchasesAsync(String productType, PurchasesResponseListener l) { throw new UnsupportedOperationException(); }
	@Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) { throw new UnsupportedOperationException(); }
}
