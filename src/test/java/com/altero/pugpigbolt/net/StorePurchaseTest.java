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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** J16: store subscriptions, purchases with the stand-in store, single issue from a link. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();

    private class Recorder implements Analytics {
        @Override public void setEnabled(boolean enabled) {}
        @Override public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {}

        @Override
        public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dims) {
            if (event.endsWith("Purchase")) {
                events.add(event + " " + param.value + " " + dims.get("internalPriceAmount") + " "
                        + dims.get("internalPriceCurrency") + " " + dims.get("internalTransactionId"));
            }
        }
    }

    @Test
    public void subscribeScreenListsPricesAndOnlyPaidPurchasesAuthorise() throws Exception {
        File root = tmp.newFolder();
        Files.write(new File(root, "timelines.json").toPath(), ("{\"timelines\": [{\"id\": \"edition-1\", \"title\": \"Edition 1\","
                + " \"url\": \"/feeds/edition-1.json\", \"group\": \"editions\", \"cost\": \"paid\", \"categories\":"
                + " [{\"scheme\": \"http://schema.pugpig.com/productid/google\", \"term\": \"issue_edition1\"}]}]}").getBytes());
        ContentServer server = AuthTesting.server(root);
        AtomicInteger verifications = new AtomicInteger();
        try {
            server.handle("/store/verify_subscription", exchange -> {
                verifications.incrementAndGet();
                reply(exchange, 200, "<subscription state=\"inactive\"/>");
            });
            BillingClient.clearTestPurchases();
            NetApp.ready();
            App.getAnalytics().setEnabled(true);
            App.getAnalytics().addProvider(new Recorder());

            SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
            ViewGroup products = screen.findViewById(R.id.subscribe_products);
            assertEquals(2, products.getChildCount());
            assertEquals("Monthly subscription", ((TextView) products.getChildAt(0).findViewById(R.id.product_title)).getText().toString());
            TextView buyMonthly = products.getChildAt(0).findViewById(R.id.product_button);
            assertEquals("£4.99", buyMonthly.getText().toString());

            // Unpaid: the store takes no payment and the user stays unauthorised.
            buyMonthly.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(App.getAuth().isAuthorised());

            BillingClient.addTestPurchase("subscription_monthly", "order-1");
            int before = verifications.get();
            ((TextView) ((ViewGroup) screen.findViewById(R.id.subscribe_products)).getChildAt(0).findViewById(R.id.product_button)).performClick();
            await(() -> App.getAuth().isAuthorised() && screen.isFinishing() && verifications.get() > before);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("BoltSubscriptionPurchase subscription_monthly 4.99 GBP order-1", events.get(0));

            // The popup lists the subscriptions and buys through the purchases manager.
            Robolectric.buildActivity(SubscribeActivity.class).setup();
            new SubscriptionModalPopup.Factory().run();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ViewGroup offered = popup.getContentView().findViewById(R.id.products_container);
            assertEquals(2, offered.getChildCount());
            BillingClient.addTestPurchase("subscription_annual", "order-2");
            offered.getChildAt(1).findViewById(R.id.product_button).performClick();
            assertFalse(popup.isShowing());
            await(() -> events.size() == 2);
            assertEquals("BoltSubscriptionPurchase subscription_annual 4.99 GBP order-2", events.get(1));
            await(() -> verifications.get() > before + 1);

            // /c/buy/<feed> buys the feed's single issue.
            BillingClient.addTestPurchase("issue_edition1", "order-3");
            Activity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
            assertFalse(App.handleDeepLink(activity, Uri.parse(ContentServer.BASE_URL + "/c/buy/edition-1"), true));
            await(() -> events.size() == 3);
            assertEquals("BoltSinglePurchase issue_edition1 4.99 GBP order-3", events.get(2));
        } finally {
            server.stop();
        }
    }
}
