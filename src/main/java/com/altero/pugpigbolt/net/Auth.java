/*
 * Sits between the app and the shared PPPurchasesManager. It registers server providers and the
 * store at set-up, and answers authorisation questions by checking every provider first and then
 * the store subscription. storeProductId maps a feed to the store's product id and, as a side
 * effect, registers that mapping with DocumentManager. Library change notifications arrive in
 * authChanged, which records purchase analytics, sends a broadcast and then notifies the
 * registered listeners.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.LoginModalActivity;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's view of sign-in and purchases: the server providers (PPPugpigAuthorisation) and the
 * store (KGMultipleStoreAuthorisation with Google Play), held by PPPurchasesManager. Changes reach
 * the listeners on the main thread and the app as AuthorisationUpdated broadcasts.
 */
public class Auth {
    /**
     * subscriberStatus picks Subscribed first, then LoggedIn, and Anonymous when neither applies.
     */
    public enum SubscriberStatus { Anonymous, LoggedIn, Subscribed }

    private final Context context;
    private final PPPurchasesManager manager;
    /**
     * A synchronized map because listeners may be added or removed from any thread. Insertion
     * order decides call order, and re-adding under a key already present replaces that listener.
     */
    private final Map<Integer, IRunnableWith<String>> listeners = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Lets notifyListeners run listeners on the main thread, whatever thread the change came from.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public Auth(Context context) {
        this.context = context;
        this.manager = PPPurchasesManager.newSharedManager();
        // The handler is named by the string "authChanged", so that method's name must stay in
        // step with this registration.
        NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
    }

    public void addPugpigAuth(String key, String type, String url, boolean allowRegistration, String loginProvider) {
        manager.addProvider(url, key, allowRegistration);
    }

    /** The store: Google Play, and Amazon when the build names an Amazon client id. */
    public void addStoreAuths() {
        KGMultipleStoreAuthorisation store = new KGMultipleStoreAuthorisation();
        String amazonClientId = context.getString(R.string.store_amazon_client_id);
        // An empty client id leaves Amazon out, so only Google Play is added.
        if (!amazonClientId.isEmpty()) {
            store.addAmazon(amazonClientId, context.getString(R.string.store_amazon_shared_secret));
        }
        // The Google store service is the configured domain over https, with the path "/store/".
        String service = "https://" + context.getString(R.string.config_domain) + "/store/";
        String[] skus = context.getResources().getStringArray(R.array.store_subscription_skus);
        store.addGoogle(new GoogleAuthorisation(service, context.getString(R.string.store_sku_prefix),
                new ArrayList<>(Arrays.asList(skus)), com.altero.pugpig.util.DeviceIdentity.deviceIdentity()));
        // The skus and their display titles are passed as two parallel resource arrays, so
        // matching entries must share an index.
        manager.setStore(store, skus, context.getResources().getStringArray(R.array.store_subscription_titles));
    }

    /** Signed in with an active subscription, or subscribed through the store. */
    public boolean isAuthorised() {
        // Any single provider with an active authorisation is enough; the store subscription is
        // asked only when no provider grants access.
        for (PPPugpigAuthorisation provider : manager.providers()) {
            if (provider.isAuthorised()) return true;
        }
        return manager.isSubscribed();
    }

    public boolean isEnabled() {
        return !manager.providers().isEmpty() || manager.store() != null;
    }

    public boolean isAuthorisedByThirdParty() {
        return manager.isLoggedIn();
    }

    /** After sign-out, whether the app may not be used without signing in again. */
    public boolean requiresLogin() {
        // Both conditions are needed: the config must set "requires_login", and the user must
        // currently not be authorised.
        return App.getConfig().paywall.parameters.optBoolean("requires_login") && !isAuthorised();
    }

    public boolean isAuthorisedForFeed(String feedId) {
        // Checks in order: a provider purchase of this exact feed, then any subscription, then a
        // store purchase of the feed's own product.
        for (PPPugpigAuthorisation provider : manager.providers()) {
            if (provider.hasPurchasedProductIdentifier(feedId)) return true;
        }
        if (manager.isSubscribed()) return true;
        String productId = storeProductId(feedId);
        // A non-null productId means storeProductId found a store, so manager.store() is not null
        // here.
        return productId != null && manager.store().hasPurchasedProductIdentifier(productId);
    }

    public void addOnAuthChanged(int key, IRunnableWith<String> onChange) {
        // Registering again with the same key overwrites the previous listener, and
        // removeOnAuthChanged needs that same key.
        listeners.put(key, onChange);
    }

    public void removeOnAuthChanged(int key) {
        listeners.remove(key);
    }

    public Map<String, String> userInfo() {
        Map<String, String> info = new HashMap<>();
        for (PPPugpigAuthorisation provider : manager.providers()) {
            putAll(info, provider.userInfo());
        }
        if (manager.google() != null) putAll(info, manager.google().userInfo());
        return info;
    }

    private static void putAll(Map<String, String> info, Dictionary dictionary) {
        if (dictionary == null) return;
        // String.valueOf turns a null value into the text "null". Keys found in later dictionaries
        // overwrite earlier ones, so the Google user info wins over provider info.
        for (String key : dictionary.allKeys()) info.put(key, String.valueOf(dictionary.objectForKey(key)));
    }

    public String activeThirdPartyToken() {
        for (PPPugpigAuthorisation provider : manager.providers()) {
            // Returns the token of the first provider holding a valid one, in provider order.
            if (provider.hasValidToken()) return provider.activeToken();
        }
        return null;
    }

    public SubscriberStatus subscriberStatus() {
        return isAuthorised() ? SubscriberStatus.Subscribed : manager.isLoggedIn() ? SubscriberStatus.LoggedIn : SubscriberStatus.Anonymous;
    }

    /** The store's product id of a feed (its category under the store's key), or null. */
    public String storeProductId(String feedId) {
        KGMultipleStoreAuthorisation store = manager.store();
        // Each step yields null when the one before did: no store, no store key, no catalog feed,
        // or no category under that key.
        String key = store == null ? null : store.key();
        FeedReference feed = key == null ? null : App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        Category category = feed == null ? null : feed.categoryWithScheme(key);
        if (category == null || category.term.isEmpty()) return null;
        Map<String, String> productIds = new HashMap<>();
        productIds.put(key, category.term);
        // Registers feedId to product id under the store's key with DocumentManager before
        // answering.
        DocumentManager.sharedManager().addDocument(new Document(feedId, productIds));
        return category.term;
    }

    /** Buys the feed's single issue from the store; the store shows any error. */
    public void storePurchase(Activity activity, FeedReference feedReference) {
        String productId = storeProductId(feedReference.identifier);
        if (productId == null) return;
        manager.store().requestCredentialsForProductIdentifier(productId, (identifier, userId, password, headers, error) -> {
            // Listeners hear of a store purchase only when it ended without error, and they
            // receive the group "store".
            if (error == null) notifyListeners("store");
        });
    }

    public boolean isEligibleForStoreSubscriptionPurchase() {
        // Eligible only while no subscription is active and the store offers at least one
        // subscription.
        return !manager.isSubscribed() && !manager.availableSubscriptions().isEmpty();
    }

    public void buySubscription(String sku) {
        App.getAnalytics().trackSubscriptionChosen(sku);
        manager.buySubscription(sku);
    }

    /** Replaces "price:<sku>" with the store's price of that product. */
    public ICallableWith<String, String> productPricingSubstitutions() {
        // "price:" is six characters, so "price:monthly" asks the manager for the price of sku
        // "monthly". Any other name, or null, gives null.
        return name -> name != null && name.startsWith("price:") ? manager.priceStringForSubscription(name.substring(6)) : null;
    }

    public Intent getLoginIntent(Context context) {
        return new Intent(context, LoginModalActivity.class);
    }

    public Intent getLinkSubscriptionIntent(Context context) {
        PPPugpigAuthorisation provider = manager.receiptRegistrationProvider();
        // Null when the manager names no provider for receipt registration.
        return provider == null ? null : RegisterReceiptViewController.getStartIntent(context, provider.registrationEndpoint, provider.activeToken());
    }

    /** The voucher page of the first provider, sent the token and receipts like linking is. */
    public Intent getVoucherCodeIntent(Context context, String voucher) {
        // Null when no provider is configured; otherwise only the first provider's voucher
        // endpoint is used.
        if (manager.providers().isEmpty()) return null;
        PPPugpigAuthorisation provider = manager.providers().get(0);
        return RegisterReceiptViewController.getStartIntent(context, provider.voucherEndpoint(voucher), provider.activeToken());
    }

    /** Pages of the sign-in servers stay in the app. */
    public boolean isRedirectUrl(Uri uri) {
        for (PPPugpigAuthorisation provider : manager.providers()) {
            // A plain string prefix match of the whole uri against each provider's endpoint.
            if (uri.toString().startsWith(provider.endpoint())) return true;
        }
        return false;
    }

    /** Observer of KGAuthChangeNotification: tracks store purchases, then tells the app. */
    void authChanged(Dictionary userInfo) {
        // Only the Auth instance the app currently holds reacts, so an older instance still
        // registered as an observer stays silent.
        if (App.getAuth() != this) return;
        Object type = userInfo == null ? null : userInfo.objectForKey("type");
        Object extra = userInfo == null ? null : userInfo.objectForKey("extra");
        String identifier = userInfo == null ? null : (String) userInfo.objectForKey("identifier");
        KGMultipleStoreAuthorisation store = manager.store();
        // Analytics run only for subscribe or purchase changes that carry an extra and arrive
        // while a store is set; the extra supplies the transaction id.
        if (extra != null && store != null && (type == Authorisation.ChangeType.subscribe || type == Authorisation.ChangeType.purchase)) {
            String currency = store.getPriceCurrency(identifier);
            double price = store.getPriceValue(identifier);
            String transactionId = store.getTransactionId(extra);
            String provider = (String) userInfo.objectForKey("provider");
            if (type == Authorisation.ChangeType.subscribe) {
                App.getAnalytics().trackSubscriptionPurchase(identifier, currency, price, transactionId, provider);
            } else {
                App.getAnalytics().trackSinglePurchase(identifier, currency, price, transactionId, provider);
            }
        }
        Bundle bundle = new Bundle();
        // The change type travels as a serializable extra of the AuthorisationUpdated broadcast.
        bundle.putSerializable("type", (Authorisation.ChangeType) type);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
        // The provider name from the notification becomes the group passed to each listener.
        notifyListeners(userInfo == null ? null : (String) userInfo.objectForKey("provider"));
    }

    private void notifyListeners(String authGroup) {
        main.post(() -> {
            // Copies the listeners before calling them, so a listener can add or remove listeners
            // without upsetting the loop.
            for (IRunnableWith<String> listener : new ArrayList<>(listeners.values())) {
                listener.run(authGroup);
            }
        });
    }
}
