package com.altero.pugpigbolt.ui.webview;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpigbolt.App;

/**
 * Routes the old and new forms of the navigation and error callbacks into one hook each.
 */
public class WebViewHelperClient extends WebViewClient {

    /**
     * Returns true when the URL was handled here and the WebView must not load it.
     */
    public boolean onWebViewUrlLoading(WebView view, String url) {
        // The default lets the WebView load every URL.
        return false;
    }

    public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older String form. Both forms reach the same hook, so a subclass overrides only
        // onWebViewUrlLoading.
        return onWebViewUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return onWebViewUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Older form, reported for main-frame failures.
        onWebViewReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The newer callback also reports failed images, scripts and frames. Only main-frame
        // failures reach the hook, so one broken resource does not show an error.
        if (request.isForMainFrame()) {
            onWebViewReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
        }
    }

    /**
     * Hands the URL to the app's deep-link handling, which opens content, app commands and
     * external links. Returns true when it handled the URL.
     */
    public static boolean launchUrl(Activity activity, WebView view, String url) {
        // A null activity or URL counts as not handled, so the caller can fall back.
        if (activity == null || url == null) { return false; }
        return App.handleDeepLink(activity, Uri.parse(url), false);
    }
}
