// Stand-in for Google Play Billing: one store in static state, shared by every client, that tests set and reset.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's products, SKU to price text: empty until a caller lists one. */
    public static final Map<String, String> catalogue = new LinkedHashMap<>();
    /** The purchases the account owns. */
    public static final List<Purchase> owned = new ArrayList<>();
    /** The answer of the next purchase flow: OK pays, any other code is handed on as it is. */
    public static int flowResponse = BillingResponseCode.USER_CANCELED;

    public static void resetStore() {
        catalogue.clear();
        owned.clear();
        flowResponse = BillingResponseCode.USER_CANCELED;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This reports OK at once, while the real client connects asynchronously and may fail or
     * disconnect.
     */
    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) {
                details.add(new SkuDetails(sku, catalogue.get(sku)));
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    /**
     * The listener is called before this returns, unlike the real client, whose flow shows store
     * UI and answers later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(flowResponse);
        List<Purchase> purchases = null;
        if (flowResponse == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(params.skuDetails.getSku(), UUID.randomUUID().toString());
            owned.add(purchase);
            purchases = new ArrayList<>();
            purchases.add(purchase);
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
