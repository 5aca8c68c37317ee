package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.Authorisation;

import java.util.Map;

/**
 * A catalog entry as the store sees it: its product id per store key (category scheme).
 */
public class Document {
    private final String identifier;
    private final Map<String, String> productIds;

    public Document(String identifier, Map<String, String> productIds) {
        this.identifier = identifier;
        this.productIds = productIds;
    }

    public String identifier() {
        return identifier;
    }

    public String productIdForAuthoriser(Authorisation authorisation) {
        // Null when the entry has no product id under this provider's key.
        return productIds.get(authorisation.key());
    }

    /** An entry is sold, and so locked, when it has a product id. */
    public boolean requiresAuthorisation() {
        // An empty map means the entry is free to all.
        return !productIds.isEmpty();
    }
}
