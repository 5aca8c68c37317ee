package com.altero.pugpig.net.auth;

/**
 * The contract of a store or server authorisation provider.
 */
public interface Authorisation {
    /** The kind of change carried as "type" in a KGAuthChangeNotification / AuthorisationUpdated. */
    enum ChangeType { error, access, restore, subscribe, purchase, userinfo, login }

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    /**
     * The scheme a Document's product ids are keyed by for this provider.
     */
    String key();

    /**
     * Answers through the handler, which may run before this returns or later.
     */
    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler);
}
