/*
 * Walks the settings tab in one scenario. Each row is tapped through tapRow, which expects exactly
 * one started screen. That screen's Intent is built into a SubSettingActivity or a dedicated
 * activity, where an option is clicked. The scenario covers font size, auto-archive, analytics,
 * launcher icon, timeline set, onboarding, version, the login banner and dark mode.
 * StartedApp.start() then restarts the app, and each choice is read back from the app and from the
 * tab's row values.
 */
package com.altero.pugpigbolt.ui;

import static com.altero.pugpigbolt.StartedApp.classes;
import static com.altero.pugpigbolt.StartedApp.started;
import static com.altero.pugpigbolt.StartedApp.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Period;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The settings tab and its field screens: each item changes what it sets, and it holds after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        // The default night mode is static and outlives the test, so it is reset to follow-system
        // after each one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static Activity settingsTab() {
        Activity tab = Robolectric.buildActivity(ExternalTabActivity.class,
                ExternalTabActivity.Companion.createIntent(App.getContext(), "settings", null, null, null)).setup().get();
        // Idling lets the tab lay out before rows are searched by text; started() then takes the
        // screens launched while the tab opened, so the next tapRow sees only its own.
        shadowOf(Looper.getMainLooper()).idle();
        started();
        return tab;
    }

    /** Taps the settings row with this title and returns the screen it opens. */
    private static Intent tapRow(Activity tab, int title) {
        ((View) withText(tab.getWindow().getDecorView(), tab.getString(title)).getParent()).performClick();
        // Exactly one screen must open per row tap; more or none fails here.
        List<Intent> intents = started();
        assertEquals(1, intents.size());
        return intents.get(0);
    }

    private static void choose(Intent field, String option) {
        Activity screen = Robolectric.buildActivity(SubSettingActivity.class, field).setup().get();
        withText(screen.getWindow().getDecorView(), option).performClick();
    }

    private static String rowValue(Activity tab, int title) {
        View row = (View) withText(tab.getWindow().getDecorView(), tab.getString(title)).getParent();
        // text2 of the row holds its current value, such as "120%" after the font choice.
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void settingsItemsChangeWhatTheySetAndKeepIt() throws Exception {
        StartedApp.start();
        Activity tab = settingsTab();
        choose(tapRow(tab, R.string.settings_item_fontsize), "120%");
        choose(tapRow(tab, R.string.settings_item_autoarchive), "7 days");
        // choose builds the sub-setting screen from the row's Intent and clicks the option by its
        // label.
        choose(tapRow(tab, R.string.settings_item_analyticstracking), "Off");
        assertFalse(App.getAnalytics().isEnabled());

        Activity icons = Robolectric.buildActivity(CustomIconsActivity.class, tapRow(tab, R.string.settings_item_customicon)).setup().get();
        withText(icons.getWindow().getDecorView(), "Dark").performClick();
        PackageManager pm = icons.getPackageManager();
        // Choosing an icon enables its launcher component and disables the default one.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(icons, "com.altero.pugpigbolt.icon.Dark")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(icons, "com.altero.pugpigbolt.icon.Default")));

        // The feeds of a timeline set: the last chosen one stays chosen.
        Activity feeds = Robolectric.buildActivity(FeedSelectActivity.class, tapRow(tab, R.string.settings_item_timelineset)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox world = (CheckBox) withText(feeds.getWindow().getDecorView(), "news-world");
        CheckBox top = (CheckBox) withText(feeds.getWindow().getDecorView(), "news-top");
        // Clicking news-world then news-top leaves only news-top in the app's timeline sets, so a
        // new choice replaces the earlier one rather than adding to it.
        world.performClick();
        top.performClick();
        assertTrue(top.isChecked());
        assertEquals(Collections.singleton("news-top"), App.getTimelineSets());

        // The onboarding row only has to launch the right screen; its Intent is not built here.
        assertEquals(".ui.OnboardingActivity", tapRow(tab, R.string.settings_item_onboarding).getComponent().getShortClassName());
        Activity version = Robolectric.buildActivity(SettingsContentActivity.class, tapRow(tab, R.string.settings_item_version)).setup().get();
        // The version screen text must include "Build " followed by the app's version code.
        assertTrue(((TextView) version.findViewById(R.id.settings_content_text)).getText().toString()
                .contains("Build " + App.getVersionCode()));
        tab.findViewById(R.id.settings_banner_button).performClick();
        // The banner button must start the same activity class as the auth login Intent.
        assertEquals(classes(Collections.singletonList(App.getAuth().getLoginIntent(tab))), classes(started()));

        // Dark mode switches the theme (and recreates the screens).
        choose(tapRow(tab, R.string.settings_item_darkmode), "Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Dark mode changes the theme colours: the timeline background becomes 0xFF121212, and
        // Light at the end turns it back to white.
        assertEquals(0xFF121212, App.getTheme().getTimeline_backgroundColour());

        // Restart: every choice is read back from what was stored.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        StartedApp.start();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // 1.2 is the 120% font choice, compared within 0.001.
        assertEquals(1.2, App.activeFontSize(), 0.001);
        assertEquals(Period.ofDays(7), App.getEditionLibrary().getAutoArchivePeriod());
        assertFalse(App.getAnalytics().isEnabled());
        assertEquals(new HashSet<>(Collections.singleton("news-top")), App.getTimelineSets());
        tab = settingsTab();
        assertEquals("Dark", rowValue(tab, R.string.settings_item_darkmode));
        assertEquals("120%", rowValue(tab, R.string.settings_item_fontsize));
        assertEquals("7 days", rowValue(tab, R.string.settings_item_autoarchive));
        assertEquals("Off", rowValue(tab, R.string.settings_item_analyticstracking));
        // Built without the row's Intent this time, so the checked Dark button must come from the
        // stored icon choice.
        icons = Robolectric.buildActivity(CustomIconsActivity.class).setup().get();
        assertTrue(((RadioButton) withText(icons.getWindow().getDecorView(), "Dark")).isChecked());

        choose(tapRow(tab, R.string.settings_item_darkmode), "Light");
        assertEquals(0xFFFFFFFF, App.getTheme().getTimeline_backgroundColour());
    }
}
