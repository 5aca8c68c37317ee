package com.altero.pugpig.net.auth.google;

/** After a bought subscription is verified: completes the purchase. */
class SubscriptionVerifiedRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;

    SubscriptionVerifiedRunnable(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void run() {
        // Completing the purchase is left entirely to completePurchase.
        authorisation.completePurchase();
    }
}
