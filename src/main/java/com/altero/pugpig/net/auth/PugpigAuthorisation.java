/*
 * Keeps one provider's signed-in state: the token and a Subscription parsed from the server's XML,
 * both restored at construction and refreshed by sign-in or a verify call. Network replies arrive
 * on the main thread through AsynchronousDownloader, and each success or failure posts a
 * KGAuthChangeNotification carrying the provider and a ChangeType. Signing in chains into a
 * subscription check, and the login handler is called only after that check ends. Entitlement
 * answers for products come from the token together with the parsed subscription.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.auth.google.Subscription;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.util.ArrayList;

/**
 * Token sign-in against a Pugpig auth server: POST sign_in gives a token, GET
 * verify_subscription?token= gives the subscription (state, issues, user info). The token and the
 * last subscription reply are kept in the user defaults.
 */
public class PugpigAuthorisation implements Authorisation {
    public interface LoginHandler {
        void run(AuthError error);
    }

    /**
     * Always ends with a slash, so endpoint paths are appended directly.
     */
    protected final String configEndpoint;
    protected final String provider;
    protected String activeToken;
    /**
     * Set to Busy when a request starts and back to Idle in its callback; nothing here waits on
     * it.
     */
    protected AuthState state = AuthState.Idle;
    private final Subscription subscription;

    /** The site and client ids and the redirect scheme are for OAuth servers, not used here. */
    public PugpigAuthorisation(String configEndpoint, String provider, String siteID, String clientID, String scheme, boolean autoLogin) {
        this.configEndpoint = configEndpoint.endsWith("/") ? configEndpoint : configEndpoint + "/";
        this.provider = provider;
        this.subscription = new Subscription(provider);
        // Runs last, so the subscription object exists before a stored reply is parsed into it.
        forceResetFromSettings();
    }

    public String endpoint() {
        return configEndpoint;
    }

    /** The server's page redeeming a voucher code. */
    public String voucherEndpoint(String voucher) {
        // Uri.encode escapes the code, so a space or an ampersand in a voucher cannot split the
        // query.
        return configEndpoint + "voucher?code=" + Uri.encode(voucher);
    }

    /**
     * Both keys include the provider, so several providers keep separate tokens and replies.
     */
    private String tokenKey() {
        return "KGPPAuthToken-" + provider;
    }

    private String subscriptionKey() {
        return "KGPPAuthSubscription-" + provider;
    }

    /** Signed in, and the subscription is active or grants some issues. */
    public boolean isAuthorised() {
        // Issues count only when the list is non-empty; an issues element with no issue grants
        // nothing here.
        return activeToken != null && !activeToken.isEmpty()
                && (subscription.subscriptionActive() || (subscription.issues() != null && !subscription.issues().isEmpty()));
    }

    public Dictionary userInfo() {
        return subscription.userInfo();
    }

    public void loginWithSubscriberData(Dictionary parameters, final LoginHandler handler) {
        // Being offline fails fast with -9, before any state change or request.
        if (!NetworkReachability.isNetworkReachable()) {
            handler.run(new AuthError(-9));
            return;
        }
        Uri.Builder body = new Uri.Builder();
        // Each parameter becomes a form field, turned into text with String.valueOf, so a null
        // value is sent as "null".
        for (String key : parameters.allKeys()) body.appendQueryParameter(key, String.valueOf(parameters.objectForKey(key)));
        URLRequest request = new URLRequest(URLUtils.URLWithString(configEndpoint + "sign_in"), false, 30);
        request.setHTTPMethod("POST");
        request.setHTTPBody(StringUtils.stringDataUsingEncoding(body.build().getEncodedQuery(), "UTF-8"));
        state = AuthState.Busy;
        new AsynchronousDownloader(request, (response, data, error) -> {
            state = AuthState.Idle;
            // Only a missing body counts as a network error here; an HTTP error that comes with a
            // body goes on to be parsed.
            if (data == null) {
                handler.run(new AuthError(-2));
                return;
            }
            XMLDOMParser parser = new XMLDOMParser(data);
            String token = parser.stringFromQuery("/token");
            // A reply without a token is a refused sign-in (-7) and carries the server's error
            // message, if any, which getLocalizedMessage then shows.
            if (token == null || token.isEmpty()) {
                handler.run(new AuthError(-7, parser.stringFromQuery("/error/@message")));
                return;
            }
            // The token is stored and the login is posted before the subscription check, so
            // observers see the login even if that check fails.
            activeToken = token;
            new UserDefaults().setObject(token, tokenKey());
            postChange(ChangeType.login);
            updateSubscriptionState(handler);
        });
    }

    public void updateSubscriptionState() {
        updateSubscriptionState(null);
    }

    private void updateSubscriptionState(final LoginHandler handler) {
        // The token is read when the request is built, so a logout during the request does not
        // change what is sent.
        URLRequest request = new URLRequest(URLUtils.URLWithString(configEndpoint + "verify_subscription?token=" + Uri.encode(activeToken)), false, 30);
        state = AuthState.Busy;
        new AsynchronousDownloader(request, (response, data, error) -> {
            state = AuthState.Idle;
            AuthError authError = null;
            // Fails on a missing body, an HTTP or read error, or a reply without a state; the code
            // is -2 when no body came and -1 otherwise. applySubscription runs only when there is
            // a body and no error, so a failure leaves both the in-memory and the stored
            // subscription as they were.
            if (data == null || error != null || !applySubscription(data)) {
                authError = new AuthError(data == null ? -2 : -1);
                postChange(ChangeType.error);
            } else {
                // The raw reply is stored so that forceResetFromSettings can rebuild the
                // subscription at the next start without the network.
                new UserDefaults().setObject(StringUtils.stringWithData(data, "UTF-8"), subscriptionKey());
                postChange(ChangeType.userinfo);
                postChange(ChangeType.access);
            }
            // The handler runs after the notifications and gets null on success.
            if (handler != null) handler.run(authError);
        });
    }

    private boolean applySubscription(byte[] data) {
        XMLDOMParser parser = new XMLDOMParser(data);
        // A reply with no state attribute is rejected before anything is changed.
        String state = parser.stringFromQuery("/subscription/@state");
        if (state == null) return false;
        // Only "active", in any letter case, counts as an active subscription.
        subscription.setSubscriptionActive(state.equalsIgnoreCase("active"));
        subscription.setSubscriptionMessage(parser.stringFromQuery("/subscription/@message"));
        subscription.setUserInfo(parser.categoriesFromQuery("/subscription/userinfo/category"));
        ArrayList<String> issues = null;
        // A null list means the issues element was absent, while an empty list means it was
        // present with no issue; entries are lower-cased and trimmed, so " ISSUE-1 " becomes
        // "issue-1".
        if (parser.stringFromQuery("/subscription/issues") != null) {
            issues = new ArrayList<>();
            for (String issue : parser.stringsFromXPath("/subscription/issues/issue")) issues.add(issue.toLowerCase().trim());
        }
        subscription.setIssues(issues);
        return true;
    }

    public void logout() {
        // Memory and storage are cleared before anything is posted, so observers already see the
        // signed-out state.
        activeToken = null;
        UserDefaults defaults = new UserDefaults();
        defaults.removeObjectForKey(tokenKey());
        defaults.removeObjectForKey(subscriptionKey());
        subscription.setSubscriptionActive(false);
        subscription.setIssues(null);
        subscription.setUserInfo(new Dictionary());
        postChange(ChangeType.userinfo);
        postChange(ChangeType.access);
    }

    /** Moves a token kept under the older key "KGPPAuthToken<md5>" to this provider's key. */
    void migrateLegacyHash(String md5) {
        UserDefaults defaults = new UserDefaults();
        String token = defaults.stringForKey("KGPPAuthToken" + md5);
        // A missing older token leaves this provider's token as it was; the older key is removed
        // either way.
        if (token != null) defaults.setObject(token, tokenKey());
        defaults.removeObjectForKey("KGPPAuthToken" + md5);
    }

    /** Reloads the token and the last subscription reply from the user defaults. */
    void forceResetFromSettings() {
        UserDefaults defaults = new UserDefaults();
        activeToken = defaults.stringForKey(tokenKey());
        String reply = defaults.stringForKey(subscriptionKey());
        // The stored reply is parsed only when a token is stored too; otherwise the subscription
        // keeps its initial values.
        if (activeToken != null && reply != null) applySubscription(StringUtils.stringDataUsingEncoding(reply, "UTF-8"));
    }

    private void postChange(ChangeType type) {
        Dictionary info = new Dictionary();
        info.setObject(provider, "provider");
        info.setObject(type, "type");
        NotificationCenter.postNotification("KGAuthChangeNotification", this, info);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // Needs a non-empty token, and the parsed subscription decides which products it grants.
        return activeToken != null && !activeToken.isEmpty() && subscription.grantsAccessToIdentifier(productIdentifier);
    }

    @Override
    public String key() {
        return configEndpoint;
    }

    /** Entitled products are answered with the token as a bearer header. */
    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
        if (!hasPurchasedProductIdentifier(productIdentifier)) {
            // No token gives -7 (sign-in) and a token without entitlement gives -4 (expired); an
            // empty token is not null, so it also gives -4.
            completionHandler.run(productIdentifier, null, null, null, new AuthError(activeToken == null ? -7 : -4));
            return;
        }
        Dictionary headers = new Dictionary();
        headers.setObject("Bearer " + activeToken, "Authorization");
        completionHandler.run(productIdentifier, null, null, headers, null);
    }
}
