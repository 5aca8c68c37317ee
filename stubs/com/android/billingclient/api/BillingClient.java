// Stand-in for Google Play Billing 3.x (not served here): the members the app calls. Answers
// unpaid: nothing is owned unless a test pays with BillingClient.addTestPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects at once. Every product asked for is on sale at 4.99 GBP. Buying is answered
 * USER_CANCELED (no payment) unless the test paid for the product with addTestPurchase; a product
 * bought is owned from then on, and buying it again is answered ITEM_ALREADY_OWNED.
 */
public class BillingClient {
    private static final List<Purchase> paid = Collections.synchronizedList(new ArrayList<>());
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the user pays when next buying this product. */
    public static void addTestPurchase(String sku, String orderId) {
        try {
            JSONObject json = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseState", 0).put("purchaseToken", "token-" + orderId).put("acknowledged", false);
            paid.add(new Purchase(json.toString(), "test-signature"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: forgets the purchases paid for and made. */
    public static void clearTestPurchases() {
        paid.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(0, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Answers before returning, on the caller's thread, while the library answers later.
        stateListener.onBillingSetupFinished(ok());
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            try {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.type)
                        .put("price", "£4.99").put("price_amount_micros", 4990000L).put("price_currency_code", "GBP")
                        .put("subscriptionPeriod", "subs".equals(params.type) ? "P1M" : "").toString()));
            } catch (JSONException ignore) {
            }
        }
        // Answers before returning, unlike the library, which answers asynchronously.
        responseListener.onSkuDetailsResponse(ok(), details);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(ok(), new ArrayList<>(owned));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : new ArrayList<>(owned)) {
            try {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            } catch (JSONException ignore) {
            }
        }
        responseListener.onPurchaseHistoryResponse(ok(), records);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // Ignores the token, so the stored purchase stays unacknowledged, unlike in the library.
        responseListener.onAcknowledgePurchaseResponse(ok());
    }

    /** Answers through the PurchasesUpdatedListener, as the store's purchase screen would. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        int code = 1;
        List<Purchase> purchases = null;
        for (Purchase purchase : new ArrayList<>(owned)) {
            if (purchase.getSku().equals(sku)) code = 7;
        }
        for (Purchase purchase : new ArrayList<>(paid)) {
            if (code == 1 && purchase.getSku().equals(sku)) {
                paid.remove(purchase);
                owned.add(purchase);
                purchases = Collections.singletonList(purchase);
                code = 0;
            }
        }
        final BillingResult result = new BillingResult(code, code == 0 ? "" : code == 7 ? "already owned" : "no payment");
        final List<Purchase> updated = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result, updated));
        return ok();
    }
}
