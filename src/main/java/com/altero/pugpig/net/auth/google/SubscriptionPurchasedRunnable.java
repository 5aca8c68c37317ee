package com.altero.pugpig.net.auth.google;

/** After a subscription is bought and the history read: verifies it. */
class SubscriptionPurchasedRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;

    SubscriptionPurchasedRunnable(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void run() {
        // Only forwards; the verification itself is done by verifySubscriptionAfterSetup.
        authorisation.verifySubscriptionAfterSetup();
    }
}
