/*
 * Checks the store purchase flows against a local ContentServer and BillingClient test purchases.
 * It covers the subscribe screen's product list and price, a click with no queued purchase that
 * leaves the user unauthorised, monthly and annual subscriptions bought from the screen and from
 * SubscriptionModalPopup, and a single issue bought through a /c/buy/ deep link. A Recorder
 * analytics provider fills `events` with purchase events and `chosen` with subscription choices,
 * so each step's reports can be asserted. The steps share the verification count and the
 * credentials list and must run in order, since later checks count on earlier purchases.
 */
package com.altero.pugpigbolt.net;

import static com.altero.pugpigbolt.net.AuthTesting.await;
import static com.altero.pugpigbolt.net.AuthTesting.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altero.contentserver.ContentServer;
import com.altero.pugpig.net.auth.SubscriptionModalPopup;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsParam;
import com.altero.pugpigbolt.ui.SubscribeActivity;
import com.android.billingclient.api.BillingClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Store subscriptions, purchases with the stand-in store, single issue from a link. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One string per purchase event, in arrival order: event, product, price amount, currency and
     * transaction id.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Values of BoltSubscriptionChosen events, including the cancelled marker sent when the popup
     * is dismissed without a choice.
     */
    private final List<String> chosen = new ArrayList<>();

    private class Recorder implements Analytics {
        @Override public void setEnabled(boolean enabled) {}
        @Override public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {}

        @Override
        public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dims) {
            if (event.equals("BoltSubscriptionChosen")) chosen.add(param.value);
            // The suffix matches both BoltSubscriptionPurchase and BoltSinglePurchase.
            if (event.endsWith("Purchase")) {
                events.add(event + " " + param.value + " " + dims.get("internalPriceAmount") + " "
                        + dims.get("internalPriceCurrency") + " " + dims.get("internalTransactionId"));
            }
        }
    }

    @Test
    public void subscribeScreenListsPricesAndOnlyPaidPurchasesAuthorise() throws Exception {
        File root = tmp.newFolder();
        // One paid edition with a Google product id, so the deep link step can map edition-1 to
        // the issue_edition1 product.
        Files.write(new File(root, "timelines.json").toPath(), ("{\"timelines\": [{\"id\": \"edition-1\", \"title\": \"Edition 1\","
                + " \"url\": \"/feeds/edition-1.json\", \"group\": \"editions\", \"cost\": \"paid\", \"categories\":"
                + " [{\"scheme\": \"http://schema.pugpig.com/productid/google\", \"term\": \"issue_edition1\"}]}]}").getBytes());
        ContentServer server = AuthTesting.server(root);
        AtomicInteger verifications = new AtomicInteger();
        List<String> credentials = new ArrayList<>();
        try {
            // The server grants a single issue once the receipt it is sent holds that purchase.
            server.handle("/store/verify_subscription", exchange -> {
                verifications.incrementAndGet();
                // Strips the receipt= prefix and URL-decodes the rest; the next line
                // MIME-base64-decodes it and looks for the issue product id.
                String receipt = URLDecoder.decode(AuthTesting.body(exchange).substring("receipt=".length()), "UTF-8");
                boolean issue = new String(Base64.getMimeDecoder().decode(receipt), StandardCharsets.UTF_8).contains("issue_edition1");
                // The state is inactive either way; only the issues list differs, so only a
                // receipt with the issue purchase grants that issue.
                reply(exchange, 200, issue ? "<subscription state=\"inactive\"><issues><issue>issue_edition1</issue></issues></subscription>"
                        : "<subscription state=\"inactive\"/>");
            });
            server.handle("/store/edition_credentials", exchange -> {
                // Keeps only the first query parameter, which the test later expects to be
                // sku=issue_edition1.
                credentials.add(exchange.getRequestURI().getQuery().split("&")[0]);
                reply(exchange, 200, "<credentials><userid>reader</userid><password>secret</password></credentials>");
            });
            // Clears purchases queued by an earlier run, so the first click below finds none.
            BillingClient.clearTestPurchases();
            NetApp.ready();
            App.getAnalytics().setEnabled(true);
            App.getAnalytics().addProvider(new Recorder());

            SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
            ViewGroup products = screen.findViewById(R.id.subscribe_products);
            // Two products are listed; the first is the monthly subscription, priced at £4.99.
            assertEquals(2, products.getChildCount());
            assertEquals("Monthly subscription", ((TextView) products.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
            TextView buyMonthly = products.getChildAt(0).findViewById(R.id.product_button);
            assertEquals("£4.99", buyMonthly.getText().toString());

            // Unpaid: the store takes no payment and the user stays unauthorised.
            buyMonthly.performClick();
            // Runs pending main-looper work so any purchase callback has happened before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(App.getAuth().isAuthorised());

            BillingClient.addTestPurchase("subscription_monthly", "order-1");
            // Baseline for the count, so the wait below needs a verification caused by this
            // purchase.
            int before = verifications.get();
            ((TextView) ((ViewGroup) screen.findViewById(R.id.subscribe_products)).getChildAt(0).findViewById(R.id.product_button)).performClick();
            // All three happen asynchronously, so the test waits until authorisation, the screen
            // closing and a new verification have all occurred.
            await(() -> App.getAuth().isAuthorised() && screen.isFinishing() && verifications.get() > before);
            shadowOf(Looper.getMainLooper()).idle();
            // The first purchase event carries amount 4.99, currency GBP and the queued order id.
            assertEquals("BoltSubscriptionPurchase subscription_monthly 4.99 GBP order-1", events.get(0));

            // The popup lists the subscriptions and buys through the purchases manager.
            Robolectric.buildActivity(SubscribeActivity.class).setup();
            // Shows the popup over the SubscribeActivity built on the line above; the popup is
            // then read back as the application's latest popup window.
            new SubscriptionModalPopup.Factory().run();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup offered = popup.getContentView().findViewById(R.id.products_container);
            // The popup offers the same two subscriptions; the second child is the annual one
            // bought next.
            assertEquals(2, offered.getChildCount());
            BillingClient.addTestPurchase("subscription_annual", "order-2");
            offered.getChildAt(1).findViewById(R.id.product_button).performClick();
            // Choosing a product closes the popup at once, before the purchase has finished.
            assertFalse(popup.isShowing());
            // A purchase is a choice: no cancelled marker; closing without a choice is one.
            assertFalse(chosen.contains("com.altero.ppsubscriptioncancelled"));
            await(() -> events.size() == 2);
            assertEquals("BoltSubscriptionPurchase subscription_annual 4.99 GBP order-2", events.get(1));
            // The annual purchase must cause a verification beyond the one counted for the monthly
            // purchase.
            await(() -> verifications.get() > before + 1);
            new SubscriptionModalPopup.Factory().run();
            // Closing a fresh popup without choosing should report the cancelled marker as the
            // latest choice.
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.dismiss_button).performClick();
            assertEquals("com.altero.ppsubscriptioncancelled", chosen.get(chosen.size() - 1));

            // /c/buy/<feed> buys the feed's single issue.
            BillingClient.addTestPurchase("issue_edition1", "order-3");
            Activity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
            // The test expects false from handleDeepLink for this link; the purchase it starts is
            // checked through the events that follow.
            assertFalse(App.handleDeepLink(activity, Uri.parse(ContentServer.BASE_URL + "/c/buy/edition-1"), true));
            await(() -> events.size() == 3);
            assertEquals("BoltSinglePurchase issue_edition1 4.99 GBP order-3", events.get(2));
            // Verified with the new receipt first, so the bought issue is served at once.
            await(() -> credentials.contains("sku=issue_edition1"));
            assertTrue(App.getAuth().isAuthorisedForFeed("edition-1"));
        } finally {
            // Stops the server even when an assertion fails, so the port is free for the next
            // test.
            server.stop();
        }
    }
}
