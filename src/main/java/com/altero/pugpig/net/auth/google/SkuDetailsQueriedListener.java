/*
 * Adapts the billing library's product-details callback into
 * GoogleAuthorisation.onSkuDetailsQueried. It adds the SKU type the query was made for, because
 * the callback carries only the result and the details list. Nothing is filtered or checked here.
 */
package com.altero.pugpig.net.auth.google;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

/** Hands the store's product details to the authorisation. */
class SkuDetailsQueriedListener implements SkuDetailsResponseListener {
    private final GoogleAuthorisation authorisation;
    private final String skuType;

    SkuDetailsQueriedListener(GoogleAuthorisation authorisation, String skuType) {
        this.authorisation = authorisation;
        this.skuType = skuType;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
        authorisation.onSkuDetailsQueried(skuType, result, details);
    }
}
