/*
 * Defers the subscription-history query until run, then forwards the carried completion to
 * GoogleAuthorisation.queryAllSubscriptionHistory, so the code that built this decides what
 * follows.
 */
package com.altero.pugpig.net.auth.google;

/** After the in-app history: reads the subscription history. */
class SubsHistoryQueryRunnable implements Runnable {
    private final GoogleAuthorisation authorisation;
    private final Runnable completion;

    SubsHistoryQueryRunnable(GoogleAuthorisation authorisation, Runnable completion) {
        this.authorisation = authorisation;
        this.completion = completion;
    }

    @Override
    public void run() {
        authorisation.queryAllSubscriptionHistory(completion);
    }
}
