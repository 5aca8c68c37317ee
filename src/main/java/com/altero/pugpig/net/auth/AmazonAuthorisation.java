/*
 * Tracks Amazon Appstore entitlements through the SDK's listener callbacks. The constructor
 * registers and asks for the user and all past purchases, and the answers fill storeAvailable and
 * ownedSkus. Purchases wait in a map keyed by SKU until onPurchaseResponse resolves them.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.app.Application;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Amazon Appstore purchases: the receipts owned, and purchases one at a time per product.
 */
public class AmazonAuthorisation implements Authorisation, PurchasingListener {
    /**
     * Tri-state: null before onUserDataResponse, then whether that request succeeded.
     */
    private Boolean storeAvailable;
    private final Set<String> ownedSkus = new HashSet<>();
    private final Map<String, AuthCompletionHandler> pending = new HashMap<>();

    /** The SDK reads the app's key itself; the ids are not needed here. */
    public AmazonAuthorisation(String clientID, String sharedSecret, String deviceIdentity) {
        PurchasingService.registerListener(Application.context(), this);
        PurchasingService.getUserData();
        // Passing true asks for the whole purchase history rather than only recent changes, so
        // ownedSkus is rebuilt at each start.
        PurchasingService.getPurchaseUpdates(true);
    }

    /** Null until the store has answered. */
    public Boolean storeIsAvailable() {
        return storeAvailable;
    }

    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        // Any product counts as purchasable once the user data request has succeeded; the
        // identifier itself is not checked.
        return Boolean.TRUE.equals(storeAvailable);
    }

    /** The Amazon store gives no price before the purchase screen. */
    public String price(String productIdentifier) {
        return null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        return ownedSkus.contains(productIdentifier);
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/amazon";
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
        // An owned SKU is answered at once with no credentials and no error, and no purchase
        // screen is shown.
        if (ownedSkus.contains(productIdentifier)) {
            completionHandler.run(productIdentifier, null, null, null, null);
            return;
        }
        // A second request for the same SKU replaces the first handler, which is then never
        // called.
        pending.put(productIdentifier, completionHandler);
        PurchasingService.purchase(productIdentifier);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        storeAvailable = response.getRequestStatus() == RequestStatus.SUCCESSFUL;
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Receipt receipt = response.getReceipt();
        // A success resolves only the handler for the receipt's SKU; other pending requests keep
        // waiting.
        if (response.getRequestStatus() == RequestStatus.SUCCESSFUL && receipt != null) {
            ownedSkus.add(receipt.getSku());
            AuthCompletionHandler handler = pending.remove(receipt.getSku());
            if (handler != null) handler.run(receipt.getSku(), null, null, null, null);
            return;
        }
        // Any failure, or a success without a receipt, fails every pending request with code -1,
        // because the response is not matched to a SKU; the loop runs over a copy of the map.
        for (Map.Entry<String, AuthCompletionHandler> entry : new HashMap<>(pending).entrySet()) {
            entry.getValue().run(entry.getKey(), null, null, null, new AuthError(-1));
        }
        pending.clear();
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed history request leaves ownedSkus as it was.
        if (response.getRequestStatus() != RequestStatus.SUCCESSFUL) return;
        for (Receipt receipt : response.getReceipts()) ownedSkus.add(receipt.getSku());
    }
}
