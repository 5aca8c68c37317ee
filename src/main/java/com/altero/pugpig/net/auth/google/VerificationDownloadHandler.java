/*
 * Brings an asynchronous download's result back into GoogleAuthorisation. run forwards the
 * response, body bytes and exception unchanged to onVerificationDownloaded, together with the
 * completion captured when the download was set up.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.URLResponse;

/** Hands the verification service's reply to the authorisation. */
class VerificationDownloadHandler implements AsynchronousDownloadCompletionHandler {
    private final GoogleAuthorisation authorisation;
    private final Runnable completion;

    VerificationDownloadHandler(GoogleAuthorisation authorisation, Runnable completion) {
        this.authorisation = authorisation;
        this.completion = completion;
    }

    @Override
    public void run(URLResponse response, byte[] data, Exception error) {
        authorisation.onVerificationDownloaded(completion, response, data, error);
    }
}
