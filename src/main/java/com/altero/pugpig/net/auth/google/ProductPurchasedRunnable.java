package com.altero.pugpig.net.auth.google;

/** After a single issue is bought: verifies with the server, then serves the waiting credential requests. */
class ProductPurchasedRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;

    ProductPurchasedRunnable(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void run() {
        // Pending credentials are processed only as the completion of verifySubscription, not here
        // directly.
        authorisation.verifySubscription(authorisation::processPendingCredentials);
    }
}
