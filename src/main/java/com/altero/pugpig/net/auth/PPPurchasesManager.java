/*
 * The central access point for purchases: a replaceable singleton holding the server sign-in
 * providers and one store with its list of subscription SKUs. Login state comes from the
 * providers, while subscription state, receipts and offers come from the store's Google side, and
 * buying is routed through it. Until setStore has run, every store query returns null, false or an
 * empty list, and buying does nothing.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.PPPeriodUtils;
import com.altero.pugpig.util.StringUtils;

import java.time.Period;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the server providers and the store, and answers for both.
 */
public class PPPurchasesManager {
    /**
     * Not final, because newSharedManager swaps it; a caller holding the old manager keeps seeing
     * the old providers.
     */
    private static PPPurchasesManager shared = new PPPurchasesManager();
    private final ArrayList<PPPugpigAuthorisation> providers = new ArrayList<>();
    private final ArrayList<KGMultipleStoreSubscription> subscriptions = new ArrayList<>();
    private KGMultipleStoreAuthorisation store;

    public static PPPurchasesManager sharedManager() {
        return shared;
    }

    /** Starts a new manager, with no provider and no store, as the shared one. */
    public static PPPurchasesManager newSharedManager() {
        shared = new PPPurchasesManager();
        return shared;
    }

    /** Adds a server provider signing in with "username" and "password". */
    public PPPugpigAuthorisation addProvider(String endpoint, String provider, boolean allowRegistration) {
        // Normalised to end with a slash so the sign-out and registration paths join directly; an
        // endpoint "auth" becomes "auth/".
        String base = endpoint.endsWith("/") ? endpoint : endpoint + "/";
        PPPugpigAuthorisation authorisation = new PPPugpigAuthorisation(base, provider, null, null, null, base + "sign_out?token=%s", false);
        authorisation.setUserIDParameter("username");
        authorisation.setPasswordParameter("password");
        // Only providers added with allowRegistration get a registration endpoint, which is what
        // receiptRegistrationProvider looks for.
        if (allowRegistration) authorisation.registrationEndpoint = base + "register_receipt";
        authorisation.migrateFromAnyProvider();
        authorisation.updateSubscriptionStateIfPossible();
        providers.add(authorisation);
        return authorisation;
    }

    public void setStore(KGMultipleStoreAuthorisation store, String[] skus, String[] titles) {
        this.store = store;
        // Titles pair with SKUs by position; a missing title falls back to the SKU and extra
        // titles are ignored, so skus {a, b} with titles {A} list (a, A) and (b, b). Each call
        // appends, so calling twice lists the SKUs twice.
        for (int i = 0; i < skus.length; i++) {
            subscriptions.add(new KGMultipleStoreSubscription(skus[i], i < titles.length ? titles[i] : skus[i]));
        }
    }

    public List<PPPugpigAuthorisation> providers() {
        return providers;
    }

    public KGMultipleStoreAuthorisation store() {
        return store;
    }

    public GoogleAuthorisation google() {
        // Null when no store is set; otherwise the store's Google side, cast to
        // GoogleAuthorisation.
        return store == null ? null : (GoogleAuthorisation) store.googleAuthorisation;
    }

    public boolean isLoggedIn() {
        for (PPPugpigAuthorisation provider : providers) {
            // True as soon as any provider has a valid token; an empty provider list gives false.
            if (provider.hasValidToken()) return true;
        }
        return false;
    }

    public boolean canLogin() {
        return !providers.isEmpty();
    }

    public boolean isSubscribed() {
        return google() != null && google().isSubscribed();
    }

    public PPPugpigAuthorisation receiptRegistrationProvider() {
        for (PPPugpigAuthorisation provider : providers) {
            // The first provider, in insertion order, with a registration endpoint wins.
            if (provider.registrationEndpoint != null) return provider;
        }
        return null;
    }

    public String encodedReceiptData() {
        return google() == null ? null : google().encodedReceiptData();
    }

    /** The subscriptions the store can sell now. */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        ArrayList<KGMultipleStoreSubscription> available = new ArrayList<>();
        for (KGMultipleStoreSubscription subscription : subscriptions) {
            // Keeps the order given to setStore; with no store the result is empty.
            if (store != null && store.canPurchaseProductIdentifier(subscription.sku)) available.add(subscription);
        }
        return available;
    }

    public String priceStringForSubscription(String sku) {
        return store == null ? null : store.price(sku);
    }

    /** The free trial or introductory offer of a subscription not owned before, else null. */
    public String offerDescriptionFromSku(String sku) {
        GoogleAuthorisation google = google();
        // Offers apply only to SKUs never owned, and a free trial takes precedence over an
        // introductory price.
        if (google == null || google.hasPreviouslyOwned(sku)) return null;
        // Period.ZERO is passed as the fallback, and a zero period is not positive, so that case
        // falls through to the introductory price.
        Period trial = PPPeriodUtils.periodFromString(google.freeTrialPeriod(sku), Period.ZERO);
        if (PPPeriodUtils.isPositive(trial)) {
            return StringUtils.machineFormat(StringUtils.getLocalizedString("pugpig_copy_subscription_trial", "Free for %s, then %s"), trial, google.price(sku));
        }
        if (!TextUtils.isEmpty(google.introductoryPrice(sku))) {
            // Fills in the introductory price, the cycle count, the introductory period and then
            // the full price, in that order.
            return StringUtils.machineFormat(StringUtils.getLocalizedString("pugpig_copy_subscription_intro", "%s for %d x %s, then %s"),
                    google.introductoryPrice(sku), google.introductoryPriceCycles(sku), google.introductoryPricePeriod(sku), google.price(sku));
        }
        return null;
    }

    public void buySubscription(String sku) {
        if (google() != null) google().subscribe(sku);
    }
}
