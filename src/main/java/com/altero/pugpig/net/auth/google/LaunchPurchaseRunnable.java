/*
 * Wraps one SkuDetails so that its purchase flow can start later as a Runnable; run passes it
 * unchanged to GoogleAuthorisation.startPurchaseFlow.
 */
package com.altero.pugpig.net.auth.google;

import com.android.billingclient.api.SkuDetails;

/** Starts the store's purchase flow. */
class LaunchPurchaseRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;
    private final SkuDetails skuDetails;

    LaunchPurchaseRunnable(GoogleAuthorisation authorisation, SkuDetails skuDetails) {
        this.authorisation = authorisation;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        authorisation.startPurchaseFlow(skuDetails);
    }
}
