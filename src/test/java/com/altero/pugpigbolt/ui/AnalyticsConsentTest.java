/*
 * Tests the analytics consent screen against a recording provider added to App.getAnalytics().
 * Declining disables both the analytics and the provider, and tab taps and screens send nothing.
 * Accepting enables them, and a tab tap reaches the provider as "BoltTabTapped".
 * StartedApp.start() restarts the app between phases, with a new provider added after each
 * restart. The final restart shows the accepted choice read back from storage.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The consent screen turns tracking off and on; off, no event reaches the providers; the choice is kept. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {

    /**
     * Records names only, event names from sendEvent and screen names from setScreen, in one list,
     * so a single comparison shows that both kinds were blocked.
     */
    static class Provider implements Analytics {
        boolean enabled;
        final List<String> events = new ArrayList<>();

        @Override public void setEnabled(boolean enabled) { this.enabled = enabled; }

        @Override public void sendEvent(String event, String category, AnalyticsParam param, Map<String, String> dimensions) { events.add(event); }

        @Override public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) { events.add(screenName); }
    }

    private static void answer(int button) {
        // Each answer comes from a newly built consent screen, and clicking either button must
        // finish it.
        Activity consent = Robolectric.buildActivity(AnalyticsConsentActivity.class).setup().get();
        consent.findViewById(button).performClick();
        assertTrue(consent.isFinishing());
    }

    @Test
    public void trackingChoiceStopsEventsAndIsKept() throws Exception {
        StartedApp.start();
        Provider provider = new Provider();
        App.getAnalytics().addProvider(provider);
        answer(R.id.consent_decline);
        assertFalse(App.getAnalytics().isEnabled());
        assertFalse(provider.enabled);
        // Cleared so that anything sent during setup or consent is ignored; only calls made after
        // declining are counted.
        provider.events.clear();
        App.getAnalytics().trackTabBarTapped("news");
        App.getAnalytics().setScreen(null, "/Elsewhere", null, null);
        assertEquals(Collections.emptyList(), provider.events);

        StartedApp.start();
        provider = new Provider();
        App.getAnalytics().addProvider(provider);
        // Right after the restart the declined choice is still stored, so the new provider arrives
        // disabled.
        assertFalse(provider.enabled);
        answer(R.id.consent_accept);
        assertTrue(provider.enabled);
        provider.events.clear();
        App.getAnalytics().trackTabBarTapped("news");
        assertEquals(Arrays.asList("BoltTabTapped"), provider.events);

        StartedApp.start();
        assertTrue(App.getAnalytics().isEnabled());
    }
}
