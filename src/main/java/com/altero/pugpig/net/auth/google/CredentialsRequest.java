/*
 * Holds one product identifier and the handler waiting for its credentials, and reports each
 * outcome to that handler. A success passes the user id, password and headers with a null error.
 * Every failure passes nulls and an AuthError built from the code.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.Dictionary;

/**
 * A pending request for a product's credentials; failures are shown unless said otherwise.
 */
class CredentialsRequest {
    final String identifier;
    private final AuthCompletionHandler handler;

    CredentialsRequest(String identifier, AuthCompletionHandler handler) {
        this.identifier = identifier;
        this.handler = handler;
    }

    void runSuccess(String userId, String password, Dictionary headers) {
        handler.run(identifier, userId, password, headers, null);
    }

    void runFailure(int code) {
        runFailure(code, null);
    }

    void runFailure(int code, String message) {
        AuthError error = new AuthError(code, message);
        AuthHelper.displayAuthError(error);
        handler.run(identifier, null, null, null, error);
    }

    /**
     * The outcome is the same as runFailure, but AuthHelper.displayAuthError is skipped, so the
     * user sees nothing.
     */
    void runFailureWithoutDisplay(int code) {
        handler.run(identifier, null, null, null, new AuthError(code));
    }
}
