/*
 * Shows a screen that links a store subscription receipt to an account by posting the active token
 * and the encoded receipt to a registration endpoint inside a web view. A static helper checks
 * that the user is not logged in and that a receipt-registration provider exists, asks the user in
 * a dialog, and launches the screen with the endpoint and token as intent extras. init copies
 * those extras into fields and viewDidLoad reads them, so init must run first for the post to
 * happen. Closing the screen, whether by the toolbar's "back" URL or otherwise, makes every
 * provider refresh its subscription state.
 */
package com.altero.pugpig.net.auth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class RegisterReceiptViewController extends AppCompatViewController {
    private static final String EXTRA_ENDPOINT = "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_ENDPOINT";
    private static final String EXTRA_TOKEN = "com.altero.pugpig.net.auth.RegisterReceiptViewController.EXTRA_TOKEN";

    private String endpoint;
    private String token;

    public RegisterReceiptViewController() {
        super(R.layout.register_receipt);
    }

    /**
     * Toolbar delegate callback: only the exact string "back" closes the screen and returns true;
     * any other URL returns false, meaning it was not handled here.
     */
    private boolean handleBackUrl(String url) {
        if ("back".equals(url)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Either value may be null; viewDidLoad skips the whole post when the endpoint is empty, and
     * skips only the token field when the token is empty.
     */
    public static Intent getStartIntent(Context context, String url, String token) {
        Intent intent = new Intent(context, RegisterReceiptViewController.class);
        intent.putExtra(EXTRA_ENDPOINT, url);
        intent.putExtra(EXTRA_TOKEN, token);
        return intent;
    }

    /**
     * Takes the endpoint from the provider and its current active token at the moment of launch.
     */
    public static void launch(Context context, final PPPugpigAuthorisation authorisation) {
        Intent intent = getStartIntent(context, authorisation.registrationEndpoint, authorisation.activeToken());
        context.startActivity(intent);
    }

    /**
     * Nothing is shown when a user is already logged in or when no receipt-registration provider
     * exists. The dialog cannot be cancelled by back or an outside tap, so the user must pick one
     * of the two buttons; the negative button only closes it.
     */
    public static void offerReceiptRegistrationIfPossible() {
        if (!PPPurchasesManager.sharedManager().isLoggedIn()) {
            final PPPugpigAuthorisation authorisation = PPPurchasesManager.sharedManager().receiptRegistrationProvider();
            if (authorisation != null) {
                String title = StringUtils.getLocalizedString("pugpig_title_receiptregistration", "Sign in or register and link your subscription to extend your access to all of our platforms");
                String messagetext = StringUtils.getLocalizedString("pugpig_copy_receiptregistration", null);
                String registerButton = StringUtils.getLocalizedString("pugpig_button_receiptregistration_register", "Link subscription");
                String cancelButton = StringUtils.getLocalizedString("pugpig_button_receiptregistration_cancel", "No, thanks");

                // Custom title view styled as a dialog window title
                int hPadding = (int)PPTheme.dpToPixels(20);
                int vPadding = (int)PPTheme.dpToPixels(10);
                // The title view and the dialog are built on the top activity because this method
                // is static and no screen instance exists yet.
                TextView titleView = new TextView(Application.topActivity());
                TextViewCompat.setTextAppearance(titleView, android.R.style.TextAppearance_Material_DialogWindowTitle);
                titleView.setPadding(hPadding, vPadding, hPadding, vPadding);
                titleView.setText(title);

                new AlertDialog.Builder(Application.topActivity())
                        .setCancelable(false)
                        .setCustomTitle(titleView)
                        .setMessage(messagetext)
                        .setPositiveButton(registerButton, (dialogInterface, which) -> launch(Application.topActivity(), authorisation))
                        .setNegativeButton(cancelButton, null)
                        .show();
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // With no intent or no extras, endpoint and token stay null and viewDidLoad posts nothing.
        Bundle extras = (getIntent() != null) ? getIntent().getExtras() : null;
        if (extras != null) {
            endpoint = extras.getString(EXTRA_ENDPOINT);
            token = extras.getString(EXTRA_TOKEN);
        }
    }

    /** When the screen closes, the providers ask again, so a redeemed voucher or link unlocks at once. */
    @Override
    public void finish() {
        super.finish();
        for (PPPugpigAuthorisation provider : PPPurchasesManager.sharedManager().providers()) {
            provider.updateSubscriptionStateIfPossible();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics screen name is set on every resume, including returns from other screens.
        KGAnalyticsManager.sharedInstance().setScreen("/Register");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();
        View root = findViewById(android.R.id.content);
        // This single theme colour serves as both the page background and the background colour
        // passed to the message styling below.
        int backgroundColor = theme.colorForKey("ReceiptRegistration.BackgroundColor");
        root.setBackgroundColor(backgroundColor);

        PPToolbar toolbar = (PPToolbar)root.findViewById(R.id.toolbar);
        // Toolbar URLs go to handleBackUrl, which is how the "back" action closes this screen.
        toolbar.setDelegate(this::handleBackUrl);

        WebView webView = (WebView)root.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pins text zoom at 100 percent so the page does not scale with the system font size
        // setting.
        settings.setTextZoom(100);
        // A plain WebViewClient keeps link navigation inside this web view instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Copies page console output into the app log, tagged ReceiptRegistration.
                // Returning false leaves the WebView's default console handling in place.
                PPLog.Log("%s Web console %s - %s (line %d) - %s", "ReceiptRegistration",
                        msg.messageLevel().name(),
                        msg.sourceId(),
                        msg.lineNumber(),
                        msg.message());
                return false;
            }
        });

        TextView message = (TextView)root.findViewById(R.id.message);
        theme.styleTextViewWithName(message, "ReceiptRegistration", 12, backgroundColor);

        // When offline, the localized offline message is shown and the web view is hidden; when
        // online, the message is hidden. The post below runs in both cases whenever an endpoint is
        // set.
        if (!NetworkReachability.isNetworkReachable()) {
            message.setText(StringUtils.getLocalizedString("pugpig_label_receiptregistration_offline", "You must be online to register your subscription."));
            webView.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(endpoint)) {

            PPLog.Log("Receipt Registration to %s ", endpoint);

            // Builds a form body from up to two fields. With both values it reads
            // "token=T&receipt=R", where T and R are URL-encoded; with only a receipt it reads
            // "receipt=R". The ampersand is added only when a token part already exists.
            StringBuilder sb = new StringBuilder();

            if (!TextUtils.isEmpty(token)) {
                sb.append("token=").append(DeprecatedUtils.urlEncode(token));
                PPLog.Log("Receipt Registration token set");
            }

            String encodedReceipt = PPPurchasesManager.sharedManager().encodedReceiptData();
            if (!TextUtils.isEmpty(encodedReceipt)) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append("receipt=").append(DeprecatedUtils.urlEncode(encodedReceipt));
                PPLog.Log("Receipt Registration receipts set");
            }

            // Sends the fields as a POST; when neither a token nor a receipt is present, an empty
            // body is still posted.
            webView.postUrl(endpoint, sb.toString().getBytes());
        }
    }
}
