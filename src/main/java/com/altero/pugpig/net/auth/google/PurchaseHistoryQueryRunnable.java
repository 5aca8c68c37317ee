/*
 * Defers a purchase-history query for one SKU type until run, then hands the type and its
 * completion to GoogleAuthorisation.queryPurchaseHistoryFor; the completion is carried here, not
 * called.
 */
package com.altero.pugpig.net.auth.google;

/** Reads the purchase history of a type. */
class PurchaseHistoryQueryRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;
    private final String skuType;
    private final Runnable completion;

    PurchaseHistoryQueryRunnable(GoogleAuthorisation authorisation, String skuType, Runnable completion) {
        this.authorisation = authorisation;
        this.skuType = skuType;
        this.completion = completion;
    }

    @Override
    public void run() {
        authorisation.queryPurchaseHistoryFor(skuType, completion);
    }
}
