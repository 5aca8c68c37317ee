package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * Receives the credentials for a product, or the error that stopped them.
 */
public interface AuthCompletionHandler {
    /**
     * Error is null on success; the Amazon and server providers pass no user id or password.
     */
    void run(String identifier, String userId, String password, Dictionary headers, AuthError error);
}
