package com.altero.pugpig.net.auth.google;

/** After the history is read: verifies the subscription with the service. */
class PurchaseHistoryRefreshedRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;

    PurchaseHistoryRefreshedRunnable(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void run() {
        // Posted as a step of its own; each run calls checkSubscription once.
        authorisation.checkSubscription();
    }
}
