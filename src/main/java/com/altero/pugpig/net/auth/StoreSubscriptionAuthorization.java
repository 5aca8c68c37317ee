/*
 * The store queries the subscription screens rely on: price text, numeric value and currency,
 * trial and introductory terms, past ownership, the encoded receipt, and starting a subscription
 * by product identifier.
 */
package com.altero.pugpig.net.auth;

/**
 * A store that sells subscriptions: prices, offers and the receipts it holds.
 */
public interface StoreSubscriptionAuthorization {
    String encodedReceiptData();

    String freeTrialPeriod(String productIdentifier);

    boolean hasPreviouslyOwned(String productIdentifier);

    String introductoryPrice(String productIdentifier);

    int introductoryPriceCycles(String productIdentifier);

    String introductoryPricePeriod(String productIdentifier);

    boolean isSubscribed();

    String price(String productIdentifier);

    String priceCurrency(String productIdentifier);

    double priceValue(String productIdentifier);

    void subscribe(String productIdentifier);

    String subscriptionPeriod(String productIdentifier);
}
