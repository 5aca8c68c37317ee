package com.altero.pugpig.net.auth;

/** Amazon purchases where the products are subscriptions. */
public class AmazonSubscriptionAuthorisation extends AmazonAuthorisation {
    /**
     * Behaves exactly as the base class; only the type tells subscriptions apart.
     */
    public AmazonSubscriptionAuthorisation(String clientID, String sharedSecret, String deviceIdentity) {
        super(clientID, sharedSecret, deviceIdentity);
    }
}
