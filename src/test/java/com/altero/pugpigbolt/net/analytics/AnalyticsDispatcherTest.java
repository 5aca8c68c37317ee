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

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NetApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J14: events go to AnalyticsLog and the providers; tracking off; providers may claim links. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatcherTest {
    private final Provider provider = new Provider(false);

    static class Provider implements Analytics, DeeplinkHandler {
        final boolean claims;
        final List<String> events = new ArrayList<>();
        final List<Uri> links = new ArrayList<>();
        Boolean enabled;

        Provider(boolean claims) {
            this.claims = claims;
        }

        @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }
        @Override public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) { events.add(event + ":" + param.value); }
        @Override public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) { events.add(screenName); }
        @Override public boolean openUri(Context context, Uri uri) { links.add(uri); return claims; }
    }

    @Before
    public void setUp() throws Exception {
        NetApp.ready();
        App.getAnalytics().addProvider(provider);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PugpigBolt")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void eventsReachAnalyticsLogAndTheProviders() {
        App.getAnalytics().setEnabled(true);
        App.getAnalytics().trackTabBarTapped("news");
        assertEquals(List.of("BoltTabTapped:news"), provider.events);
        assertTrue(logged("Analytics event BoltTabTapped"));
    }

    @Test
    public void trackingOffStopsEventsAndIsKept() {
        App.getAnalytics().setEnabled(false);
        assertEquals(false, provider.enabled);
        App.getAnalytics().trackTabBarTapped("news");
        App.getAnalytics().setScreen(null, "/Settings", null);
        assertTrue(provider.events.isEmpty());
        assertFalse(logged("Analytics event BoltTabTapped"));
        assertFalse(new AnalyticsDispatcher().isEnabled());

        App.getAnalytics().setEnabled(true);
        assertTrue(new AnalyticsDispatcher().isEnabled());
    }

    @Test
    public void aProviderThatClaimsALinkTakesIt() {
        Uri link = Uri.parse("https://localhost:8443/c/buy/abc");
        assertFalse(App.getAnalytics().openUri(RuntimeEnvironment.getApplication(), link));
        assertEquals(List.of(link), provider.links);

        Provider claimer = new Provider(true), after = new Provider(true);
        App.getAnalytics().addProvider(claimer);
        App.getAnalytics().addProvider(after);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(App.handleDeepLink(app, link, false));
        assertEquals(List.of(link), claimer.links);
        assertTrue(after.links.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
