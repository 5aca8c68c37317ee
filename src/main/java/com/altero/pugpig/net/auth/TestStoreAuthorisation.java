/*
 * Loads prices once from a raw resource found by name and answers price queries from it. Any
 * product in the file counts as purchasable but never as bought, and a credential request always
 * ends in an error.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;

import com.altero.pugpig.app.Application;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * A development store priced from a raw JSON resource, {"<sku>": {"price": "£1.99", "value": 1.99,
 * "currency": "GBP"}}. It takes no payment, so nothing is ever bought from it.
 */
public class TestStoreAuthorisation implements Authorisation {
    private JSONObject products = new JSONObject();

    public TestStoreAuthorisation(String configJSONResourceName) {
        Context context = Application.context();
        int id = context.getResources().getIdentifier(configJSONResourceName, "raw", context.getPackageName());
        // An unknown resource name leaves the product set empty, so every query answers as it
        // would for an unknown product.
        if (id == 0) return;
        // Unreadable or malformed JSON is swallowed, which also leaves the product set empty.
        try (InputStream in = context.getResources().openRawResource(id)) {
            // The "\\A" delimiter makes the scanner return the whole stream as one token.
            products = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception ignore) {
        }
    }

    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        return products.has(productIdentifier);
    }

    public String price(String productIdentifier) {
        JSONObject product = products.optJSONObject(productIdentifier);
        // A product without a price gives null rather than an empty string.
        return product == null ? null : product.optString("price", null);
    }

    public String priceCurrency(String productIdentifier) {
        JSONObject product = products.optJSONObject(productIdentifier);
        return product == null ? null : product.optString("currency", null);
    }

    public double priceValue(String productIdentifier) {
        JSONObject product = products.optJSONObject(productIdentifier);
        // A missing product or value reads as 0.0, so a caller cannot tell a free product from an
        // unknown one.
        return product == null ? 0.0 : product.optDouble("value", 0.0);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return false;
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/test";
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
        // A listed product gives -3, for which AuthHelper shows nothing, and an unlisted one gives
        // -6.
        completionHandler.run(productIdentifier, null, null, null, new AuthError(canPurchaseProductIdentifier(productIdentifier) ? -3 : -6));
    }
}
