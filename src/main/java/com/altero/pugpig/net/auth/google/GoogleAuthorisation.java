package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoogleAuthorisation - bindings to Google Play In-App Purchases.
 *
 * Use of this service requires Google Play Billing to be added to the project.
 */

public class GoogleAuthorisation implements Authorisation, StoreSubscriptionAuthorization, PurchasesUpdatedListener {

    /**
     * Three states: null while a connection attempt is in progress, false when not connected
     * (created, failed or disconnected), true once setup succeeded. It stays null until the
     * constructor's first connect builds the client.
     */
    private Boolean billingClientIsReady;
    private BillingClient billingClient;
    String verifyEndpoint;
    String editionCredentialsEndpoint;
    String skuPrefix;
    private ArrayList<String> subscriptionSkus;
    private Subscription subscription;
    private HashMap<String, SkuDetails> inAppPurchasesProductsCache;
    private HashMap<String, SkuDetails> subscriptionProductsCache;
    private HashMap<String, Purchase> purchasesCache;
    private HashMap<String, PurchaseHistoryRecord> purchaseHistory;
    boolean hasVerifiedSubscription;

    /**
     * True while the credentials queue is being worked. requestCredentialsForProductIdentifier
     * only starts processing when this is false, so at most one processing chain runs at a time.
     */
    boolean processingRequests;
    /**
     * FIFO queue; only the head is ever processed. Holds at most one request per identifier,
     * compared case-insensitively.
     */
    ArrayList<CredentialsRequest> pendingCredentialsRequests;
    /**
     * At most one store purchase in flight. In-app purchases clear it in onPurchasesUpdated; a
     * successful subscription leaves it set until completePendingPurchase runs.
     */
    CredentialsRequest pendingPurchaseRequest;

    public GoogleAuthorisation(String service, String skuPrefix, ArrayList<String> subscriptionSkus, String uuid){
        subscription = new Subscription("GooglePlay");
        hasVerifiedSubscription = false;

        processingRequests = false;
        pendingCredentialsRequests = new ArrayList<CredentialsRequest>();

        inAppPurchasesProductsCache = new HashMap<String, SkuDetails>();
        subscriptionProductsCache = new HashMap<String, SkuDetails>();
        purchasesCache = new HashMap<String, Purchase>();
        purchaseHistory = new HashMap<String, PurchaseHistoryRecord>();

        // Joins with exactly one slash, e.g. "svc" and "svc/" both give "svc/verify_subscription".
        this.verifyEndpoint = service + ((service.endsWith("/")) ? "" : "/") + "verify_subscription";
        // The %s is filled with the URL-encoded product id in validateAccess. The uuid is appended
        // after it, e.g. "svc/edition_credentials?sku=%s&uuid=abc".
        this.editionCredentialsEndpoint = service + ((service.endsWith("/")) ? "" : "/") + "edition_credentials?sku=%s";

        if (uuid != null && uuid.length() != 0) {
            try {
                this.editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        if (skuPrefix != null) {
            // Lowercased because product ids are lowercased before startsWith checks against this
            // prefix.
            this.skuPrefix = consistentProductId(skuPrefix);
        }
        else {
            Log.log("GooglePlay: Single issue purchases are not enabled in the config");
        }

        // Must not be null. Entries are compared against lowercased identifiers in
        // isSubscriptionProduct, so only lowercase entries can ever match.
        this.subscriptionSkus = subscriptionSkus;
        if (this.subscriptionSkus.isEmpty()) {
            Log.log("GooglePlay: Subscription purchases are not enabled in the config");
        }

        // The completion runs only after billing setup reports success; a failed setup never runs
        // it.
        connectToGooglePlay(new ConnectedRunnable(this));

        // The selector strings name methods of this class. Renaming refreshData, refreshSkuCaches
        // or removeAuthReferences without updating these strings breaks the observation.
        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);
    }

    /**
     * Handles reception of a response to the subscription verification endpoint.
     *
     * @param completion Calls this block when the processing has completed.
     * @param response The URL response object describing the headers of the service response.
     * @param data The body data.
     * @param error An optional error object.
     */

    private void handleSubscriptionResponse(Runnable completion, URLResponse response, byte[] data, Exception error) {
        // Every exit from this method posts exactly one auth-change notification and runs the
        // completion once.
        if (data == null || error != null) {
            Log.log("GoogleAuth: error: %s", (error != null) ? error.getLocalizedMessage() : "(null)");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.error, null));

            if (completion != null) completion.run();
            return;
        }

        Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

        // Set before the body is validated, so even a malformed response unblocks
        // processPendingCredentialRequests, which waits for this flag.
        hasVerifiedSubscription = true;

        XMLDOMParser parser = new XMLDOMParser(data);

        if (parser.stringFromQuery("/subscription") == null) {
            Log.log("GoogleAuth: invalid response from server");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.error, null));
            if (completion != null) completion.run();
            return;
        }

        if (parser.stringFromQuery("/subscription/userinfo") != null) {
            subscription.setUserInfo(parser.categoriesFromQuery("/subscription/userinfo/category"));
        }

        subscription.setSubscriptionMessage(parser.stringFromQuery("/subscription/@message"));

        String state = parser.stringFromQuery("/subscription/@state");

        if (state == null) {
            Log.log("GoogleAuth: invalid response from server, no state attribute");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.error, null));
            if (completion != null) completion.run();
            return;
        }

        // Any state other than "active" (case-insensitive) marks the subscription inactive.
        subscription.setSubscriptionActive(state.equalsIgnoreCase("active"));

        // No issues element gives null issues, which differs from an issues element with no
        // children (an empty list below).
        if (parser.stringFromQuery("/subscription/issues") == null) {
            subscription.setIssues(null);

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.access, null));
            if (completion != null) completion.run();
            return;
        }

        ArrayList<String> issues = parser.stringsFromXPath("/subscription/issues/issue");
        if (issues == null) issues = new ArrayList<String>();

        Log.log("GoogleAuth: user has access to %d issues via subscription", issues.size());

        // Normalised to match lowercased product ids, e.g. " Issue42 " becomes "issue42".
        ArrayList<String> clean = new ArrayList<String>();
        for (String identifier : issues) {
            clean.add(identifier.toLowerCase().trim());
        }

        subscription.setIssues(clean);

        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.access, null));
        if (completion != null) completion.run();
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setSkuDetails(skuDetails);

        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        billingClient.launchBillingFlow(Application.topActivity(), billingFlowParams);
    }


    protected static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, Object extra) {
        return buildNotificationDictionary(changeType, null, extra);
    }

    /**
     * Keys are provider, identifier, type and extra; identifier and extra are left out when null.
     */
    private static Dictionary buildNotificationDictionary(Authorisation.ChangeType changeType, String identifier, Object extra) {
        Dictionary dictionary = new Dictionary();

        dictionary.setObject("Google Play", "provider");

        if (identifier != null) {
            dictionary.setObject(identifier, "identifier");
        }

        dictionary.setObject(changeType, "type");

        if (extra != null) {
            dictionary.setObject(extra, "extra");
        }

        return dictionary;
    }

    private void refreshFromNotification() {
        this.refreshData();
    }

    /**
     * Ready: runs the completion at once. Attempt in progress: polls every 0.2 s. Otherwise starts
     * a new connection.
     */
    private void connectToGooglePlay(Runnable completion) {
        if (storeIsAvailable()) {
            completion.run();
            return;
        }

        if (billingClient == null) {
            BillingClient.Builder builder = BillingClient.newBuilder(Application.context());
            builder.setListener(this);
            builder.enablePendingPurchases();
            billingClient = builder.build();
            billingClientIsReady = false;
        }

        // A null state means a connection attempt is already in progress
        if (billingClientIsReady == null) {
            // Re-invoked by name with the same completion until the state leaves null. If setup
            // failed by then, the state is false and this call starts a fresh attempt.
            Dispatch.performSelectorAfterDelay(this, "connectToGooglePlay", completion, 0.2f);
            return;
        }

        // Marked in progress before startConnection so calls arriving meanwhile wait instead of
        // starting a second connection.
        billingClientIsReady = null;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // 0 is the billing library's OK response code.
                if (result.getResponseCode() ==  0) {
                    billingClientIsReady = true;
                    Log.log("GooglePlayBilling: service has connected");
                    completion.run();
                }
                else {
                    billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service connection could not be made - %s", result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Resetting to false makes the next makeBillingClientRequest reconnect.
                billingClientIsReady = false;
                Log.log("GooglePlayBilling: service was disconnected");
            }
        });
    }

    /**
     * Null passes through unchanged; every lookup key goes through this so mixed-case ids match.
     */
    protected static String consistentProductId(String productId) {
        return (productId == null) ? null : productId.toLowerCase();
    }

    private void disconnectFromGooglePlay() {
        if (billingClient != null) billingClient.endConnection();
    }

    private void scheduleCredentialProcessing() {
        this.processPendingCredentialRequests();
    }

    /**
     * skuType "inapp" fills the in-app cache; any other value fills the subscription cache.
     * Entries are added or replaced, never removed, and the restore notification is posted only on
     * success.
     */
    private void processSkuDetailsResponse(String skuType, BillingResult result , List skuDetailsList) {
        if  (result.getResponseCode() == 0) {
            Log.log("GooglePlayBilling: sku details query returned %d %s purchases", (skuDetailsList != null) ? skuDetailsList.size() : 0, skuType);

            if (skuDetailsList != null) {
                HashMap<String, SkuDetails> cache = skuType.equals("inapp") ? inAppPurchasesProductsCache : subscriptionProductsCache;

                for (Object object : skuDetailsList) {
                    SkuDetails skuDetails = (SkuDetails) object;
                    cache.put(skuDetails.getSku(), skuDetails);
                }
            }

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(Authorisation.ChangeType.restore,null, null));
        }
        else {
            Log.log("GooglePlayBilling: invalid response from %s sku details query - %s", skuType, result.getDebugMessage());
            return;
        }
    }

    private boolean hasCredentialsRequestForIdentifier(String identifier) {
        for (CredentialsRequest credentialsRequest : pendingCredentialsRequests) {
            if (credentialsRequest.identifier.equalsIgnoreCase(identifier)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The completion runs whether or not the query succeeded, so chained history queries always
     * continue. A later record for the same sku replaces the earlier one.
     */
    private void processPurchaseHistoryResponse(final String skuType, Runnable completion, BillingResult result, List historyList) {
        if (result.getResponseCode() == 0) {
            Log.log("GooglePlayBilling: %s purchase history query returned %d items", skuType, (historyList != null) ? historyList.size() : 0);

            if (historyList != null) {
                for (Object object : historyList) {
                    PurchaseHistoryRecord record = (PurchaseHistoryRecord) object;
                    purchaseHistory.put(record.getSku(), record);
                }
            }
        }
        else {
            Log.log("GooglePlayBilling: bad response from %s purchase history query - %s", skuType, result.getDebugMessage());
        }

        if (completion != null) completion.run();
    }

    /**
     * Only one purchase at a time. A second request is dropped, and its handler is never called.
     */
    private void initiatePurchase(SkuDetails skuDetails, CredentialsRequest credentialsRequest) {
        if (pendingPurchaseRequest != null) {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
            return;
        }

        pendingPurchaseRequest = credentialsRequest;

        makeBillingClientRequest(new LaunchPurchaseRunnable(this, skuDetails));
    }

    /**
     * Requires a pending purchase request; it reports success with no credentials.
     */
    private void completePendingPurchase() {
        pendingPurchaseRequest.runSuccess(null, null, null);
        pendingPurchaseRequest = null;
    }

    private void verifySubscriptionAfterConnect() {
        verifySubscription(new SubscriptionVerifiedRunnable(this));
    }

    /**
     * If the connection cannot be made, the completion never runs.
     */
    private void makeBillingClientRequest(Runnable completion) {
        if (storeIsAvailable()) {
            completion.run();
        }
        else {
            connectToGooglePlay(completion);
        }
    }

    static void logAcknowledgementResult(String productId, BillingResult result) {
        if (result.getResponseCode() == 0) {
            Log.log("GooglePlayBilling: purchase was acknowledged - %s", productId);
        }
        else {
            Log.log("GooglePlayBilling: acknowledgment of purchase failed - %s", result.getDebugMessage());
        }
    }

    private void restoreSubscriptionHistory(Runnable completion) {
        querySubsPurchaseHistory(completion);
    }

    /**
     * Only purchases in state 1 (purchased) are cached and acknowledged.
     */
    private void processPurchase(Purchase purchase) {
        String productId = purchase.getSku();
        int purchaseState = purchase.getPurchaseState();

        // 0 is the unspecified state, 2 is a pending purchase
        if (purchaseState == 0) {
            Log.log("GooglePlayBilling: user has purchase in unspecified state %s", productId);
            return;
        }

        if (purchaseState == 2) {
            Log.log("GooglePlayBilling: user has pending purchase - %s", productId);
            return;
        }

        if (!verifyPurchase(purchase)) {
            Log.log("GooglePlayBilling: could not verify payload - %s", purchase.getDeveloperPayload());
            return;
        }

        // Cached before acknowledgement so ownership and receipts see the purchase at once.
        purchasesCache.put(productId, purchase);

        // Play Billing refunds purchases that are never acknowledged, so each new purchase is
        // acknowledged once here.
        if (purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams.Builder billingBuilder = AcknowledgePurchaseParams.newBuilder();
        billingBuilder.setPurchaseToken(purchase.getPurchaseToken());

        AcknowledgePurchaseParams acknowledgePurchaseParams = billingBuilder.build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new PurchaseAcknowledgedListener(productId));
    }

    private void processPurchases(List<Purchase> list) {
        processPurchases(list, null);
    }

    /**
     * A null skuType (purchase updates) rebuilds the whole cache. A typed query removes only the
     * listed products that have cached sku details, then re-adds those still in the purchased
     * state. Entries for products not in the list stay.
     */
    private void processPurchases(List<Purchase> purchases, String skuType) {
        if (skuType == null) {
            purchasesCache.clear();
        }
        else {
            HashMap<String, SkuDetails> skuDetailsCache = skuType.equals("inapp") ? inAppPurchasesProductsCache : subscriptionProductsCache;

            for (Purchase purchase : purchases) {
                String productId = purchase.getSku();
                SkuDetails skuDetails = skuDetailsCache.get(productId);

                if (skuDetails != null) {
                    purchasesCache.remove(productId);
                }
            }
        }

        for (Purchase purchase : purchases) {
            processPurchase(purchase);
        }

        // Posted once per batch, even when the list is empty.
        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.restore, null));
    }

    private void queryPurchaseHistoryAsync(final String skuType, Runnable completion) {
        billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryQueriedListener(this, skuType, completion));
    }

    private SkuDetails skuDetails(String identifier) {
        identifier = consistentProductId(identifier);

        // The cache is chosen by whether the id is a configured subscription sku.
        HashMap<String, SkuDetails> cache = isSubscriptionProduct(identifier) ? subscriptionProductsCache : inAppPurchasesProductsCache;
        return cache.get(identifier);
    }

    private void queryPurchasesOfType(String skuType) {
        // This call returns its result synchronously rather than through a listener.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

        BillingResult result = purchasesResult.getBillingResult();

        if (result.getResponseCode() == 0) {
            List<Purchase> list = purchasesResult.getPurchasesList();
            Log.log("GooglePlayBilling: %s purchases query returned %d", skuType, (list != null) ? list.size() : 0);

            if (list != null) {
                processPurchases(list, skuType);
            }
        }
        else {
            Log.log("GooglePlayBilling: bad response from %s purchases query - %s", skuType, result.getDebugMessage());
        }
    }

    private void verifySubscriptionNow() {
        this.verifySubscription();
    }

    private boolean verifyPurchase(Purchase purchase) {
        return true;
    }

    private void verifySubscription() {
        verifySubscription(null);
    }

    /**
     * Verifies a subscription against any subscriptions held by the user.
     *
     * @param completion an optional code block to call when processing has completed.
     */

    void verifySubscription(final Runnable completion) {
        // The receipt is built from the caches as they stand now, so refresh them first to include
        // recent purchases.
        String receipt = this.encodedReceiptData();

        URL url = URLUtils.URLWithString(verifyEndpoint);
        Log.log("GoogleAuth VerifyingSubscription %s :", url);

        URLRequest request = new URLRequest(url);
        request.setHTTPMethod("POST");

        Uri.Builder builder = new Uri.Builder();
        // Base64.DEFAULT inserts line breaks; the builder percent-encodes them into the form body
        // "receipt=...".
        builder.appendQueryParameter("receipt", receipt);

        request.setHTTPBody(StringUtils.stringDataUsingEncoding(builder.build().getEncodedQuery(), "UTF-8"));

        new AsynchronousDownloader(request, new VerificationDownloadHandler(this, completion));
    }

    private void querySkuDetails(ArrayList skuList, final String skuType) {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();

        skuDetailsParamsBuilder.setSkusList(skuList);
        skuDetailsParamsBuilder.setType(skuType);

        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsQueriedListener(this, skuType));

    }

    /**
     * Called on authentication error.
     *
     * @param identifier The identifier.
     * @param message A message to display if inappropriate.
     * @param errorToken A unique token associated with the error.
     * @param userInfo User information.
     * @param underlyingError The original error.
     */

    private void onAuthError(String identifier, String message, String errorToken, Dictionary userInfo, AuthError underlyingError) {
        // An error is shown only when one is supplied, but the subscription is always re-verified.
        if (underlyingError != null) {
            AuthHelper.displayAuthError(underlyingError);
        }

        this.verifySubscription();
    }

    // Callbacks

    /**
     * Callback for onAuthError().
     *
     * @param identifier The identifier.
     * @param message A message to display if inappropriate.
     * @param errorToken A unique token associated with the error.
     * @param userInfo User information.
     * @param underlyingError The original error.
     */

    public void onAuthFailure(String identifier, String message, String errorToken, Dictionary userInfo, AuthError underlyingError) {
        onAuthError(identifier, message, errorToken, userInfo, underlyingError);
    }

    /**
     * Callback for handleSubscriptionResponse().
     *
     * @param completion Calls this block when the processing has completed.
     * @param response The URL response object describing the headers of the service response.
     * @param data The body data.
     * @param error An optional error object.
     */

    public void onVerificationDownloaded(Runnable completion, URLResponse response, byte[] data, Exception error) {
        handleSubscriptionResponse(completion, response, data, error);
    }

    public void startPurchaseFlow(SkuDetails skuDetails) {
        launchBillingFlow(skuDetails);
    }

    /**
     * Returns information about an IAP product.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return True if the purchase may currently be initiated, otherwise false. This depends on the product
     *         being available from Google Play and, for single issues, on single issue purchases being enabled.
     */

    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        productIdentifier = consistentProductId(productIdentifier);

        boolean isSubscription = isSubscriptionProduct(productIdentifier);

        // Single issues are purchasable only when a sku prefix is configured.
        if (!isSubscription && this.skuPrefix == null) {
            return false;
        }

        // Stays false until sku details for the product have been cached.
        return this.skuDetails(productIdentifier) != null;
    }

    /**
     * Clears any stored credentials for a request that has just completed.
     *
     * @param identifier The identifier token for the stored request.
     */

    protected void clearCredentialsRequest(String identifier) {
        // Removes only the first match. The break also matters because removal shifts the later
        // indices.
        for (int index = 0; index < pendingCredentialsRequests.size(); index++) {
            CredentialsRequest request = pendingCredentialsRequests.get(index);

            if (request.identifier.equalsIgnoreCase(identifier)) {
                pendingCredentialsRequests.remove(index);
                break;
            }
        }
    }

    /**
     * Refreshes data.
     */

    public void refreshDataEntry() {
        this.refreshFromNotification();
    }

    /**
     * Returns all the receipt data for this application.
     * <p>
     * The encoded receipt data must be a JSON array where each entry encodes a dictionary holding two keys.
     * The key "r" maps to a dictionary holding the raw receipt response from Google Play.
     * The key "s" maps to a string holding the signature (presumably of the receipt response)
     * <p>
     * The JSON form is base64-encoded.
     *
     * @return A base-64 encoded string encoding the receipt data.
     */

    @Override
    public String encodedReceiptData() {
        // One entry per sku, as in [{"r":{...},"s":"sig"}] before base64. History records come
        // first, so a history record wins over a cached purchase for the same sku. Entries whose
        // JSON cannot be parsed are skipped.
        ArrayList purchaseIdentifiers = new ArrayList();
        JSONArray list = new JSONArray();

        for (PurchaseHistoryRecord record : purchaseHistory.values()) {
            String productId = record.getSku();

            if (purchaseIdentifiers.contains(productId)) {
                continue;
            }

            JSONObject entry = new JSONObject();

            try {
                entry.put("r", new JSONObject(record.getOriginalJson()));
                entry.put("s", record.getSignature());
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", record.getSku());
                continue;
            }

            purchaseIdentifiers.add(productId);
            list.put(entry);
        }

        for (Purchase purchase : purchasesCache.values()) {
            String productId = purchase.getSku();

            if (purchaseIdentifiers.contains(productId)) {
                continue;
            }

            JSONObject entry = new JSONObject();

            try {
                entry.put("r", new JSONObject(purchase.getOriginalJson()));
                entry.put("s", purchase.getSignature());
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", purchase.getSku());
                continue;
            }

            purchaseIdentifiers.add(productId);
            list.put(entry);
        }

        return Base64.encodeToString(list.toString().getBytes(), Base64.DEFAULT);
    }

    public void processPendingCredentials() {
        this.scheduleCredentialProcessing();
    }

    /**
     * Returns the duration of the free trial offered in the subscription being purchased.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The subscription free trial duration for a subscription purchase, or nil otherwise.
     */

    @Override
    public String freeTrialPeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getFreeTrialPeriod() : null;
    }

    /**
     * Finishes sku details query
     * @param skuType Type query.
     * @param result result of the sku details query.
     * @param details list of sku details.
     */
    public void onSkuDetailsQueried(String skuType, BillingResult result , List details) {
        processSkuDetailsResponse(skuType, result, details);
    }

    /**
     * Finds out whether the user now owns, or has ever owned, the item that the identifier represents.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return True if the user has the product currently or in the past, otherwise false.
     */

    @Override
    public boolean hasPreviouslyOwned(String productIdentifier) {
        // Matched exactly as given against SKUs returned by Play; the identifier is not lowercased
        // here.
        return purchaseHistory.get(productIdentifier) != null;
    }

    /**
     * Finds out whether the user now owns the item that the identifier represents.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return True if the user has the product. If the product represents a subscription, this
     *         returns true if the user is currently subscribed for it.
     */

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        productIdentifier = consistentProductId(productIdentifier);

        // A subscription counts as owned when Play reports a local purchase. Otherwise the
        // server-verified subscription decides, which also covers single issues.
        if (isSubscriptionProduct(productIdentifier) && purchasesCache.get(productIdentifier) != null) {
            return true;
        }

        return subscription.grantsAccessToIdentifier(productIdentifier);
    }

    /**
     * Returns the introductory price for a subscription purchase.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The formatted introductory subscription price for the product being
     *         purchased for a subscription purchase, or nil otherwise or if there's an
     *         underlying error processing the price value.
     */

    @Override
    public String introductoryPrice(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getIntroductoryPrice() : null;
    }

    /**
     * Returns the number of billing cycles for the introductory period for a subscription purchase.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The number of billing cycles for the introductory offer for the product being
     *         purchased for a subscription purchase, or 0 otherwise.
     */

    @Override
    public int introductoryPriceCycles(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getIntroductoryPriceCycles() : 0;
    }

    /**
     * Returns the introductory subscription duration of the subscription being purchased.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The subscription introductory duration for a subscription purchase, or nil otherwise.
     */

    @Override
    public String introductoryPricePeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getIntroductoryPricePeriod() : null;
    }


    /**
     * Returns true if the user is subscribed to any service.
     *
     * @return True if the user is subscribed to any service, otherwise false.
     */

    @Override
    public boolean isSubscribed() {
        // True if any configured subscription sku is owned locally; otherwise the server's active
        // state decides.
        for (String subscriptionSku : subscriptionSkus) {
            if (hasPurchasedProductIdentifier(subscriptionSku)) {
                return true;
            }
        }

        return subscription.subscriptionActive();
    }

    public boolean isSubscriptionProduct(String identifier) {
        return subscriptionSkus.contains(consistentProductId(identifier));
    }

    public void onPurchaseHistoryQueried(String skuType, Runnable completion, BillingResult result, List historyList) {
        processPurchaseHistoryResponse(skuType, completion, result, historyList);
    }

    /**
     * Returns the key for the receipt proof. This key can be used to identify the advertised
     * requirements for an authorisation service that a store authoriser can make use of,
     * to tell the service where it can find the receipt.
     *
     * @return The key for the receipt proof, if any.
     */

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/google";
    }

    public void completePurchase() {
        completePendingPurchase();
    }

    public void verifySubscriptionAfterSetup() {
        verifySubscriptionAfterConnect();
    }

    /**
     * Called by Google Play when the purchases are updated.
     */

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        if (responseCode == 0) {
            if (purchases == null) {
                Log.log("GooglePlayBilling: received updated purchases, but the list was null");
                return;
            }

            Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", purchases.size());

            Runnable completion = null;
            ChangeType changeType = null;

            // A single-item update while a purchase is pending is treated as that purchase's
            // result; the sku is not compared with the pending identifier. Any other update
            // rebuilds the purchase cache.
            if (pendingPurchaseRequest != null && purchases.size() == 1) {
                Purchase purchase = purchases.get(0);

                this.processPurchase(purchase);

                String identifier = pendingPurchaseRequest.identifier;

                // For subscriptions pendingPurchaseRequest stays set; completePendingPurchase
                // clears it and reports success.
                if (isSubscriptionProduct(identifier)) {
                    completion = new SubscriptionPurchasedRunnable(this);
                    changeType = ChangeType.subscribe;
                } else {
                    completion = new ProductPurchasedRunnable(this);
                    changeType = ChangeType.purchase;

                    // Cleared here, before the history query completes, so a new purchase can
                    // start.
                    pendingPurchaseRequest = null;
                }

                // History is refreshed so the receipt includes the new purchase before the
                // completion runs.
                this.queryPurchaseHistory(completion);

                NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(changeType, identifier, purchase));
            } else {
                processPurchases(purchases);
            }
        }
        else {
            Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.getDebugMessage());

            if (pendingPurchaseRequest == null) return;

            // Maps billing response codes to AuthError codes for the pending request.
            switch (responseCode) {
                case -3: // service timeout
                case -1: // service disconnected
                case 2: // service unavailable
                    pendingPurchaseRequest.runFailure(-2);
                    break;

                case 4: // item unavailable
                    pendingPurchaseRequest.runFailure(-5);
                    break;

                case 1: // user cancelled
                    // A user cancellation fails the request without showing an error.
                    pendingPurchaseRequest.runFailureWithoutDisplay(-3);
                    break;

                case 7: // item already owned
                    pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."));
                    // Purchases are re-queried so the already-owned item reaches the purchase
                    // cache.
                    this.queryPurchases();
                    break;

                default:
                    pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."));
                    break;
            }

            // The identifier is captured before clearing. Only in-app requests sit in the
            // credentials queue, so only they are removed to let the queue move on.
            String identifier = pendingPurchaseRequest.identifier;
            pendingPurchaseRequest = null;

            if (!isSubscriptionProduct(identifier)) {
                clearCredentialsRequest(identifier);
                processPendingCredentialRequests();
            }
        }
    }

    /**
     * Returns the price for an IAP product.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The formatted price of the product being purchased, or null if the product is unknown.
     *         Use the other methods associated with products for granular access to the returned
     *         price value.
     */

    @Override
    public String price(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getPrice() : null;
    }

    /**
     * Returns the local currency code for an IAP product.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The currency code (ISO 4217) of a product's price.
     */

    @Override
    public String priceCurrency(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getPriceCurrencyCode() : null;
    }

    /**
     * Returns the numeric price value for an IAP product.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The price value in the local currency, as a numeric value expressed in
     *         the system locale.
     */

    @Override
    public double priceValue(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        // Micros to units, e.g. 4990000 gives 4.99. Unknown products give 0.0.
        return (skuDetails != null) ? (skuDetails.getPriceAmountMicros() / 1000000.0) : 0.0;
    }

    void processPendingCredentialRequests() {
        // Cancels any scheduled call first, so at most one delayed call is outstanding.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);

        // Waits, polling every 0.2 s, until the store is ready and the subscription has been
        // verified. processingRequests keeps its value while waiting.
        if (!storeIsAvailable() || !hasVerifiedSubscription) {
            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            return;
        }

        // processingRequests becomes false only here, when the queue has drained.
        if (pendingCredentialsRequests.isEmpty()) {
            processingRequests = false;
            return;
        }

        processingRequests = true;

        CredentialsRequest credentialsRequest = pendingCredentialsRequests.get(0);
        String identifier = credentialsRequest.identifier;

        if (hasPurchasedProductIdentifier(identifier)) {
            // Owned products fetch credentials from the server. The callback removes the request
            // and re-enters this method.
            validateAccess(credentialsRequest);
        }
        else {
            SkuDetails skuDetails = this.skuDetails(identifier);

            // No sku details means the product cannot be bought. The request fails, is dropped,
            // and the next one is tried after 0.2 s.
            if (skuDetails == null) {
                credentialsRequest.runFailure(-1);
                pendingCredentialsRequests.remove(0);
                Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            }
            else {
                // The queue stalls on this request until onPurchasesUpdated resolves the purchase.
                initiatePurchase(skuDetails, credentialsRequest);
            }
        }
    }

    public void queryAllSubscriptionHistory(Runnable completion) {
        restoreSubscriptionHistory(completion);
    }

    void queryInAppPurchaseHistory(Runnable completion) {
        queryPurchaseHistory("inapp", completion);
    }

    void queryPurchaseHistory(Runnable completion) {
        // The subscription history is queried after the in-app history has finished

        if (!this.subscriptionSkus.isEmpty()) {
            // Subscription history is queried only after in-app history finishes, and only when
            // subscription skus are configured.
            queryInAppPurchaseHistory(new SubsHistoryQueryRunnable(this, completion));
        }
        else {
            queryInAppPurchaseHistory(completion);
        }
    }

    void queryPurchaseHistory(String skuType, Runnable completion) {
        makeBillingClientRequest(new PurchaseHistoryQueryRunnable(this, skuType, completion));
    }

    void queryPurchases() {
        queryPurchases("inapp");

        if (!this.subscriptionSkus.isEmpty()) {
            queryPurchases("subs");
        }
    }

    void queryPurchases(final String skuType) {
        makeBillingClientRequest(new PurchasesQueryRunnable(this, skuType));
    }

    void querySubsPurchaseHistory(Runnable completion) {
        queryPurchaseHistory("subs", completion);
    }

    /**
     * The three refreshes run asynchronously; their order of completion is not fixed.
     */
    void refreshData() {
        refreshSkuCaches();
        queryPurchases();

        queryPurchaseHistory(new PurchaseHistoryRefreshedRunnable(this));
    }

    void refreshSkuCache(final String skuType) {
        ArrayList skuList = new ArrayList();

        if (skuType.equals("subs")) {
            skuList.addAll(this.subscriptionSkus);
        }
        else {
            // In-app skus come from documents that need authorisation and match the prefix. With
            // no prefix every such document is included, e.g. prefix "issue_" keeps "issue_12" and
            // skips "bundle_3".
            for (Document document : DocumentManager.sharedManager().documents()) {
                String productId = consistentProductId(document.productIdForAuthoriser(this));

                if (productId == null) continue;
                if (this.skuPrefix != null && !productId.startsWith(this.skuPrefix)) continue;

                if (!document.requiresAuthorisation()) continue;

                skuList.add(productId);
            }
        }

        // The sku details query is skipped when there is nothing to ask for.
        if (skuList.isEmpty()) {
            Log.log("GooglePlayBilling: no %s skus to query", skuType);
            return;
        }

        makeBillingClientRequest(new SkuDetailsQueryRunnable(this, skuList, skuType));
    }

    void refreshSkuCaches() {
        refreshSkuCache("inapp");

        if (!this.subscriptionSkus.isEmpty()) {
            refreshSkuCache("subs");
        }
    }

    void removeAuthReferences() {
        // Ends the billing connection. pendingPurchaseRequest is left as it is.
        disconnectFromGooglePlay();

        while (pendingCredentialsRequests.size() > 0) {
            // A handler that throws does not stop the remaining requests from being failed and
            // removed.
            try {
                CredentialsRequest credentialsRequest = pendingCredentialsRequests.get(0);
                credentialsRequest.runFailure(-1);
            }
            catch (Exception e) {
            }

            pendingCredentialsRequests.remove(0);
        }

        processingRequests = false;
    }

    /**
     * (Re)Requests credentials from the service for the product indicated by the identifier parameter.
     *
     * @param productIdentifier The identifier token for the product requiring unlocking.
     * @param completionHandler An object conforming to the AuthCompletionHandler interface that receives the results of the request.
     */

    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, AuthCompletionHandler completionHandler) {
        String identifier = consistentProductId(productIdentifier);

        SkuDetails skuDetails = this.skuDetails(identifier);
        CredentialsRequest credentialsRequest = new CredentialsRequest(identifier, completionHandler);

        // Before verification every request is queued and judged later. Once verified, and when
        // the subscription grants no access: no sku details fails with -6, and an id outside the
        // sku prefix fails with -5.
        if (hasVerifiedSubscription && !subscription.grantsAccessToIdentifier(identifier)) {
            if (skuDetails == null) {
                credentialsRequest.runFailure(-6);
                return;
            }

            if (this.skuPrefix == null || !identifier.startsWith(this.skuPrefix)) {
                credentialsRequest.runFailure(-5);
                return;
            }
        }

        // A duplicate identifier is dropped, and its handler is never called.
        if (!hasCredentialsRequestForIdentifier(identifier)) {
            pendingCredentialsRequests.add(credentialsRequest);

            // When processing is already running, the running chain picks up the new request.
            if (!processingRequests) {
                processPendingCredentialRequests();
            }
        }
    }

    public void queryPurchaseHistoryFor(String skuType, Runnable completion) {
        queryPurchaseHistoryAsync(skuType, completion);
    }

    /**
     * Returns true if the store is available for making purchases.
     */

    public Boolean storeIsAvailable() {
        // billingClient.isReady() catches a disconnect that has not yet been reported to the
        // listener.
        return (billingClientIsReady != null && billingClientIsReady && billingClient != null && billingClient.isReady());
    }

    /**
     * Starts the purchase flow to buy a subscription.
     *
     * @param productIdentifier identifier for the subscribed product
     */

    @Override
    public void subscribe(String productIdentifier) {
        productIdentifier = consistentProductId(productIdentifier);
        // Looks in the subscription cache directly, so only subscription skus with cached details
        // can be bought here.
        SkuDetails skuDetails = subscriptionProductsCache.get(productIdentifier);

        if (skuDetails != null && isSubscriptionProduct(productIdentifier)) {
            if (hasPurchasedProductIdentifier(productIdentifier)) {
                AuthHelper.displayAuthError(new AuthError(-1));
                return;
            }

            // This request is not queued, so a failed subscription purchase does not touch the
            // credentials queue.
            initiatePurchase(skuDetails, new CredentialsRequest(productIdentifier, new SubscribeCompletionHandler(this)));
        }
        else {
            AuthHelper.displayAuthError(new AuthError(-5));
        }
    }

    /**
     * Returns the duration of the subscription being purchased.
     *
     * @param productIdentifier The identifier for the product being queried.
     * @return The subscription period for a subscription purchase, or nil otherwise.
     */

    @Override
    public String subscriptionPeriod(String productIdentifier) {
        SkuDetails skuDetails = this.skuDetails(productIdentifier);
        return (skuDetails != null) ? skuDetails.getSubscriptionPeriod() : null;
    }

    public void queryPurchasesFor(String skuType) {
        queryPurchasesOfType(skuType);
    }

    /**
     * Returns a set of user information that describes the current user.
     * @return User info as a dictionary.
     */

    public Dictionary userInfo() {
        return subscription.userInfo();
    }

    /**
     * Request new credentials from the server. When the credentials request has completed, the completion handler
     * is called with the new credentials.
     *
     * @param credentialsRequest The credentials request to process.
     */

    protected void validateAccess(final CredentialsRequest credentialsRequest) {
        String productId = consistentProductId(credentialsRequest.identifier);
        String receipt = encodedReceiptData();

        try {
            // The product id is URL-encoded into the sku placeholder; the log below prints it
            // unencoded.
            URL url = URLUtils.URLWithString(String.format(this.editionCredentialsEndpoint, URLEncoder.encode(productId, "UTF-8")));

            Log.log("GoogleAuth RequestCredentials %s", String.format(this.editionCredentialsEndpoint, productId));

            URLRequest request = new URLRequest(url);
            request.setHTTPMethod("POST");

            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("receipt", receipt);

            request.setHTTPBody(StringUtils.stringDataUsingEncoding(builder.build().getEncodedQuery(), "UTF-8"));

            new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] data, Exception error) {
                    boolean success = false;
                    // -1 unless the network fails (-2) or the server sends PurchaseCancelled (-3)
                    // or SubscriptionExpired (-4). Other status strings keep -1.
                    int errorStatus = -1;
                    String errorMessage = null;

                    if (data == null || error != null) {
                        Log.log("GoogleAuth RequestedCredentials error: %s", (error != null) ? error.getLocalizedMessage() : "(null)");
                        errorStatus = -2;
                    }
                    else {
                        Log.log("GoogleAuth RequestedCredentials: %s", StringUtils.stringWithData(data, "UTF-8"));

                        XMLDOMParser parser = new XMLDOMParser(data);

                        // The status may sit at the document root or inside credentials; the root
                        // wins.
                        String errorCode = parser.stringFromQuery("/error/@status");
                        if (errorCode == null) errorCode = parser.stringFromQuery("/credentials/error/@status");
                        errorMessage = parser.stringFromQuery("/credentials/error/@message");

                        if (errorCode != null && errorCode.length() > 0) {
                            if (errorCode.equalsIgnoreCase("PurchaseCancelled")) {
                                errorStatus = -3;
                            }
                            else if (errorCode.equalsIgnoreCase("SubscriptionExpired")) {
                                errorStatus = -4;
                            }
                        }

                        String userId = parser.stringFromQuery("/credentials/userid");
                        String password = parser.stringFromQuery("/credentials/password");

                        Dictionary headers = parser.dictionaryFromQuery("/credentials/header", "@name");

                        // Success needs a non-empty user id and password, or at least one header.
                        // An error status in the same body does not prevent success.
                        if ((userId != null && password != null && userId.length() > 0 && password.length() > 0) ||
                                headers != null && headers.count() > 0) {
                            credentialsRequest.runSuccess(userId, password, headers);
                            success = true;

                            // The request is removed after its handler runs, on success and on
                            // failure alike.
                            clearCredentialsRequest(productId);
                        }
                    }

                    if (!success) {
                        credentialsRequest.runFailure(errorStatus, errorMessage);

                        clearCredentialsRequest(productId);

                        NotificationCenter.postNotification("KGAuthChangeNotification",
                                GoogleAuthorisation.this, buildNotificationDictionary(Authorisation.ChangeType.error, productId, null));
                    }

                    // Always continues with the next queued request, whatever the outcome.
                    GoogleAuthorisation.this.processPendingCredentialRequests();
                }
            });
        } catch (UnsupportedEncodingException e) {
        }
    }

    public void checkSubscription() {
        verifySubscriptionNow();
    }

    public void fetchSkuDetails(ArrayList skuList, final String skuType) {
        querySkuDetails(skuList, skuType);
    }
}
