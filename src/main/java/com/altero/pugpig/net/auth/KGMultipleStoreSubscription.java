/*
 * A mutable pair of store SKU and display title for a subscription on sale.
 */
package com.altero.pugpig.net.auth;

/** A store subscription on offer. */
public class KGMultipleStoreSubscription {
    public String sku;
    public String description;

    public KGMultipleStoreSubscription(String sku, String description) {
        this.sku = sku;
        this.description = description;
    }
}
