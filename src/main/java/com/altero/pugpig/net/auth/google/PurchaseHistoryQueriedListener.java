/*
 * Adapts the billing library's purchase-history callback into a call on GoogleAuthorisation. It
 * adds the two values the callback lacks: the SKU type that was queried and the completion to run
 * afterwards. The result and the records list are passed on as received.
 */
package com.altero.pugpig.net.auth.google;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

/** Hands the store's purchase history to the authorisation. */
class PurchaseHistoryQueriedListener implements PurchaseHistoryResponseListener {
    private final GoogleAuthorisation authorisation;
    private final String skuType;
    private final Runnable completion;

    PurchaseHistoryQueriedListener(GoogleAuthorisation authorisation, String skuType, Runnable completion) {
        this.authorisation = authorisation;
        this.skuType = skuType;
        this.completion = completion;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> records) {
        authorisation.onPurchaseHistoryQueried(skuType, completion, result, records);
    }
}
