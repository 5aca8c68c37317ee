/*
 * Adapts the billing library's acknowledgement callback to a static GoogleAuthorisation method. It
 * keeps the product id so the result can be tied to the purchase it answers.
 */
package com.altero.pugpig.net.auth.google;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/** Logs the store's answer to acknowledging a purchase. */
class PurchaseAcknowledgedListener implements AcknowledgePurchaseResponseListener {
    private final String productId;

    PurchaseAcknowledgedListener(String productId) {
        this.productId = productId;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        GoogleAuthorisation.logAcknowledgementResult(productId, result);
    }
}
