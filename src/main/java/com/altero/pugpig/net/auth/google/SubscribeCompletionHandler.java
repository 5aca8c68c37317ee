/*
 * Reacts only to failure. An error is passed to onAuthFailure with the identifier and null
 * credentials and headers; a call with a null error does nothing here.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;

/** The end of a subscription purchase: a failure goes to onAuthFailure. */
class SubscribeCompletionHandler implements AuthCompletionHandler {
    private final GoogleAuthorisation authorisation;

    SubscribeCompletionHandler(GoogleAuthorisation authorisation) {
        this.authorisation = authorisation;
    }

    @Override
    public void run(String identifier, String userId, String password, Dictionary headers, AuthError error) {
        if (error != null) authorisation.onAuthFailure(identifier, null, null, null, error);
    }
}
