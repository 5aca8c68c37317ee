/*
 * Drives the paywall managers through one long scenario. It starts with a metered manager built by
 * reflection from a JSON config that allows two free stories, then checks the app's standard
 * manager. It then follows the path from a timeline tap to the paywall screen and, after a test
 * purchase, on to the story. Every story comes from json(id), which marks the entry paywall_locked
 * and gives it a URL, so whether it locks depends only on the manager asking. Test purchases are
 * cleared first, so none left by earlier tests can unlock anything.
 */
package com.altero.pugpigbolt.net.paywall;

import static com.altero.pugpigbolt.net.AuthTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.net.NetApp;
import com.altero.pugpigbolt.ui.PaywallActivity;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;

/** Metered and standard paywall, the banner, and the paywall screen. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {
    private static String json(String id) {
        // Builds the feed JSON that Story parses. The id also builds the title and URL: "c" gives
        // title "Story c" and url "/s/c.html".
        return "{\"feedid\": \"news-top\", \"originalBaseURL\": \"https://localhost:8443/feeds/\", \"entry\": {\"id\": \"" + id + "\", \"title\": \"Story " + id + "\", \"url\": \"/s/" + id + ".html\", \"paywall_locked\": true}}";
    }

    private static Story story(String id) {
        return new Story(json(id));
    }

    @Test
    public void meterLetsConfiguredStoriesThroughThenLocksAndPaywallOpensOnceUnlocked() throws Exception {
        BillingClient.clearTestPurchases();
        NetApp.ready();
        // The Paywall constructor that takes a JSONObject is not public, so it is opened with
        // setAccessible before newInstance.
        Constructor<BoltConfig.Paywall> config = BoltConfig.Paywall.class.getDeclaredConstructor(JSONObject.class);
        config.setAccessible(true);
        // "default": 2 is the meter: two distinct stories read are free, and the third distinct
        // story locks.
        PaywallManager metered = new MeteredPaywallManager(config.newInstance(new JSONObject("{\"type\": \"metered\", \"meters\": {\"default\": 2}}")));
        Story first = story("a"), second = story("b"), third = story("c");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        metered.read(first);
        assertFalse(metered.isLocked(first));
        assertTrue(metered.isPaywallUnlocked(first));
        Fragment banner = metered.getBannerFragment(first);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, banner).commitNow();
        // One of the two free stories has been read, so the banner shows 1 left.
        assertEquals("Free stories left: 1", ((TextView) banner.requireView().findViewById(R.id.meter_remaining)).getText().toString());

        metered.read(second);
        metered.read(third);
        assertFalse(metered.isLocked(second));
        // c is the third distinct story, so it passes the meter of 2 and locks. Rereading first,
        // below, spends nothing, so first stays open.
        assertTrue(metered.isLocked(third));
        assertFalse(metered.isPaywallUnlocked(third));
        metered.read(first);
        assertFalse(metered.isLocked(first));

        // The stock standard paywall locks a protected story, and not a free one.
        PaywallManager standard = App.getPaywallManager();
        assertTrue(standard.isLocked(third));
        // This entry has no paywall_locked flag, so the standard manager leaves it open.
        assertFalse(standard.isLocked(new Story("{\"feedid\": \"news-top\", \"entry\": {\"id\": \"d\"}}")));
        // The standard manager gives no banner; only the metered one does.
        assertNull(standard.getBannerFragment(third));

        // The timeline opens the locked story, which has a URL, on the paywall, which offers the
        // store's subscriptions; once subscribed, it opens the story.
        Fragment timeline = SavedTimelineFragment.create("saved", null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, timeline).commitNow();
        // The timeline page reaches the app through the JavaScript interface registered as
        // "bridge". The test calls its viewArticle with story c's JSON, as the page would.
        Object bridge = shadowOf((WebView) timeline.requireView().findViewById(R.id.timeline_webview)).getJavascriptInterface("bridge");
        ReflectionHelpers.callInstanceMethod(bridge, "viewArticle", ClassParameter.from(String.class, json("c")));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(".ui.PaywallActivity", intent.getComponent().getShortClassName());
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, intent).setup().get();
        assertEquals("Story c", ((TextView) paywall.findViewById(R.id.paywall_story_title)).getText().toString());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_subscribe).getVisibility());
        // The test purchase is added before buySubscription so that the purchase flow finds it and
        // completes.
        BillingClient.addTestPurchase("subscription_monthly", "order-9");
        PPPurchasesManager.sharedManager().buySubscription("subscription_monthly");
        // The purchase finishes asynchronously, so await polls until the paywall activity has
        // finished itself.
        await(paywall::isFinishing);
        // third is a separate Story object from the one the bridge built, so it also reads as
        // unlocked once subscribed.
        assertFalse(third.isLocked());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(".ui.ContentActivity", opened.getComponent().getShortClassName());
    }
}
