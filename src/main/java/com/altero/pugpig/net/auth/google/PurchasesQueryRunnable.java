/*
 * Defers the owned-purchases query for one SKU type; run forwards that type to
 * GoogleAuthorisation.queryPurchasesFor.
 */
package com.altero.pugpig.net.auth.google;

/** Reads the owned purchases of a type. */
class PurchasesQueryRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;
    private final String skuType;

    PurchasesQueryRunnable(GoogleAuthorisation authorisation, String skuType) {
        this.authorisation = authorisation;
        this.skuType = skuType;
    }

    @Override
    public void run() {
        authorisation.queryPurchasesFor(skuType);
    }
}
