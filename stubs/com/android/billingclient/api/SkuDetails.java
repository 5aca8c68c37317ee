// Stand-in for Google Play Billing 3.x (not served here): the members the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the store's JSON as in the library. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public int getIntroductoryPriceCycles() {
        return json.optInt("introductoryPriceCycles");
    }

    public String getIntroductoryPricePeriod() {
        return json.optString("introductoryPricePeriod");
    }
}
