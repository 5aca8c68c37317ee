/*
 * Tests how App's analytics dispatcher passes things on. Events go to the PugpigBolt log and to
 * the added providers, turning tracking off stops both and is seen by a newly made dispatcher, a
 * provider that claims a deep link keeps later providers from being asked, and a signed-in user's
 * token and info reach a provider added later. setUp readies the app and adds a non-claiming
 * Provider before each test. Provider records events, screens, links and the enabled flag for the
 * assertions.
 */
package com.altero.pugpigbolt.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.altero.contentserver.ContentServer;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.AuthTesting;
import com.altero.pugpigbolt.net.NetApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Events go to AnalyticsLog and the providers; tracking off; providers may claim links. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * It never claims links, so a link offered to it can still pass on to providers added after
     * it.
     */
    private final Provider provider = new Provider(false);

    static class Provider implements Analytics, DeeplinkHandler {
        /**
         * The value openUri returns; true claims the link.
         */
        final boolean claims;
        final List<String> events = new ArrayList<>();
        final List<Uri> links = new ArrayList<>();
        /**
         * Boxed, so null means setEnabled was never called.
         */
        Boolean enabled;

        Provider(boolean claims) {
            this.claims = claims;
        }

        @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
        @Override public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) { events.add(event + ":" + param.value); }
        @Override public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) { events.add(screenName); }
        /**
         * Every link offered is recorded, whether or not it is claimed.
         */
        @Override public boolean openUri(Context context, Uri uri) { links.add(uri); return claims; }
    }

    @Before
    public void setUp() throws Exception {
        // Restarts App and waits for it to be ready before each test, then adds the recording
        // provider.
        NetApp.ready();
        App.getAnalytics().addProvider(provider);
    }

    /** A provider that also takes the user's token and info. */
    static class ReaderProvider extends Provider implements AnalyticsAuthToken, AnalyticsUserInfo {
        /**
         * Each token pushed, in order; a null entry marks a sign-out.
         */
        final List<String> tokens = new ArrayList<>();
        String name;

        ReaderProvider() {
            super(false);
        }

        @Override public void setAuthToken(String token) { tokens.add(token); }
        /**
         * Keeps only the user name property out of what is passed in.
         */
        @Override public void setUserInfo(Map<String, String> properties, Map<String, List<String>> tags) { name = properties.get("http://schema.pugpig.com/user/name"); }
    }

    /** Whether one line of the app's log holds all these texts. */
    public static boolean logged(String... texts) {
        // Only log lines tagged PugpigBolt are scanned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PugpigBolt")) {
            boolean all = true;
            // A line matches when it contains every text; with no texts, any logged line matches.
            for (String text : texts) all &= item.msg.contains(text);
            if (all) return true;
        }
        return false;
    }

    @Test
    public void eventsReachAnalyticsLogAndTheProviders() {
        App.getAnalytics().setEnabled(true);
        App.getAnalytics().trackTabBarTapped("news");
        // Each recorded entry is the event name and the param value joined by a colon.
        assertEquals(List.of("BoltTabTapped:news"), provider.events);
        assertTrue(logged("Analytics event BoltTabTapped"));
    }

    @Test
    public void trackingOffStopsEventsAndIsKept() {
        App.getAnalytics().setEnabled(false);
        // Turning tracking off is passed on to the provider.
        assertEquals(false, provider.enabled);
        App.getAnalytics().trackTabBarTapped("news");
        // Screens are held back as well, so provider.events stays empty.
        App.getAnalytics().setScreen(null, "/Settings", null);
        assertTrue(provider.events.isEmpty());
        assertFalse(logged("Analytics event BoltTabTapped"));
        // A newly made dispatcher also reports tracking off, so the setting outlives the instance
        // that changed it.
        assertFalse(new AnalyticsDispatcher().isEnabled());

        App.getAnalytics().setEnabled(true);
        assertTrue(new AnalyticsDispatcher().isEnabled());
    }

    @Test
    public void aProviderThatClaimsALinkTakesIt() {
        Uri link = Uri.parse("https://localhost:8443/c/buy/abc");
        // The only provider sees the link but returns false, so openUri reports the link as
        // unclaimed.
        assertFalse(App.getAnalytics().openUri(RuntimeEnvironment.getApplication(), link));
        assertEquals(List.of(link), provider.links);

        Provider claimer = new Provider(true), after = new Provider(true);
        App.getAnalytics().addProvider(claimer);
        App.getAnalytics().addProvider(after);
        Application app = RuntimeEnvironment.getApplication();
        // claimer takes the link, so handleDeepLink returns true, after is never asked and no
        // activity is started.
        assertTrue(App.handleDeepLink(app, link, false));
        assertEquals(List.of(link), claimer.links);
        assertTrue(after.links.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aSignedInUsersTokenAndInfoReachLaterProvidersAndSignOutClearsIt() throws Exception {
        ContentServer server = AuthTesting.server(tmp.newFolder());
        try {
            server.handle("/auth/verify_subscription", exchange -> AuthTesting.reply(exchange, 200, AuthTesting.SUBSCRIBER));
            // A returning user: the token is kept from an earlier sign-in.
            new UserDefaults().setObject("tok-1", "KGPPAuthToken-pugpig");
            NetApp.ready();
            App.getAnalytics().setEnabled(true);
            // Verification is asynchronous; the test waits until the user name from SUBSCRIBER is
            // known.
            AuthTesting.await(() -> App.getAuth().userInfo().containsKey("http://schema.pugpig.com/user/name"));
            shadowOf(Looper.getMainLooper()).idle();

            ReaderProvider later = new ReaderProvider();
            App.getAnalytics().addProvider(later);
            // A provider added after sign-in receives the current token and user info right away.
            assertEquals(List.of("tok-1"), later.tokens);
            assertEquals("Reader", later.name);

            // Switching tracking back on pushes the token again; signing out clears it.
            App.getAnalytics().setEnabled(false);
            App.getAnalytics().setEnabled(true);
            // Switching tracking off and on again pushes the same token a second time.
            assertEquals(Arrays.asList("tok-1", "tok-1"), later.tokens);
            // Signing out through the first registered provider is expected to push null to the
            // analytics providers.
            PPPurchasesManager.sharedManager().providers().get(0).logout();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("tok-1", "tok-1", null), later.tokens);
        } finally {
            // Stops the server even when an assertion fails, so the port is free again.
            server.stop();
        }
    }
}
