package com.altero.pugpigbolt.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.altero.pugpigbolt.App;

import java.util.Locale;

/**
 * WebView setup shared by the app's web screens.
 */
public class WebViewHelper {

    public static String getUserAgent() {
        return getUserAgent(false);
    }

    /**
     * The system agent followed by the app's name and version; downloads made for the edition
     * library add "Library", so the server can tell them from the reader's own requests.
     */
    public static String getUserAgent(boolean library) {
        // Falls back to "" when the property is unset. The trim below then drops the leading
        // space.
        String system = System.getProperty("http.agent", "");
        // Gives "<system agent> PugpigBolt/<version>", plus " Library" for library downloads.
        // Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "%s PugpigBolt/%s%s", system, appVersionName(App.getContext()), library ? " Library" : "").trim();
    }

    /**
     * The versions of the web timeline and of the system WebView, for the log and version info.
     */
    public static String getWebVersion(Context context) {
        // Null when no WebView provider is available. It is then reported as "unknown".
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        return String.format("Web timeline %s, WebView %s, app %s", App.getBoltWebVersion(),
                webViewPackage != null ? webViewPackage.versionName : "unknown", appVersionName(context));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(Activity activity, WebView webView, String title, boolean supportZoom) {
        final WebSettings settings = webView.getSettings();
        // The pages and their bridges need JavaScript. DOM storage keeps the pages' local storage
        // working.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets audio and video start from script without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(supportZoom);
        settings.setBuiltInZoomControls(supportZoom);
        // With supportZoom, pinch zoom works but the on-screen zoom buttons never show.
        settings.setDisplayZoomControls(false);
        // The reader's agent, without " Library".
        settings.setUserAgentString(getUserAgent());
        // The title doubles as the accessibility description.
        webView.setContentDescription(title);
    }

    /**
     * Scales the page's text by the font size the user chose in the settings.
     */
    public static void injectFontSize(WebView webView, String url) {
        // about: pages such as about:blank, and a null URL, are left alone.
        if (url == null || url.startsWith("about:")) { return; }
        // Example: a font size of 1.25 sets 125% on the root element, scaling rem-based sizes.
        int percent = (int) Math.round(App.activeFontSize() * 100);
        webView.evaluateJavascript("document.documentElement.style.fontSize = '" + percent + "%';", null);
    }

    private static String appVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null. It is reported as "" then.
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
