package com.altero.pugpig.net.auth.google;

/** Once Google Play is connected: loads products, purchases and history. */
class ConnectedRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;

    ConnectedRunnable(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    /**
     * Stateless besides the authorisation; every run repeats refreshDataEntry.
     */
    @Override
    public void run() {
        authorisation.refreshDataEntry();
    }
}
