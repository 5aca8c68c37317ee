/*
 * Holds a product id list and a SKU type until run, then passes both to
 * GoogleAuthorisation.fetchSkuDetails.
 */
package com.altero.pugpig.net.auth.google;

import java.util.ArrayList;

/** Reads the store's details of products. */
class SkuDetailsQueryRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;
    /**
     * This is a raw ArrayList, so element types are not checked here, and the same list object the
     * constructor received is passed on.
     */
    private final ArrayList skuList;
    private final String skuType;

    SkuDetailsQueryRunnable(GoogleAuthorisation authorisation, ArrayList skuList, String skuType) {
        this.authorisation = authorisation;
        this.skuList = skuList;
        this.skuType = skuType;
    }

    @Override
    public void run() {
        authorisation.fetchSkuDetails(skuList, skuType);
    }
}
