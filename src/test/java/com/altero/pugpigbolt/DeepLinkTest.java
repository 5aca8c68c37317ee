/*
 * Drives App.handleDeepLink from a plain AppCompatActivity on a started app. It checks, through
 * StartedApp.started(), which activity intents each link launches and whether the call reports the
 * link as handled. On the app's own host, the first path segment picks the route: /t/ for tabs,
 * /d/ for dynamic timelines, /c/ for commands, and any other path for content pages; mail and
 * foreign links go to the system. Each call to started() drains the queue of started activities,
 * so every block sees only the intents of its own link. The last test instead sends a browsable
 * view intent through the manifest to LauncherActivity.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.StartedApp.classes;
import static com.altero.pugpigbolt.StartedApp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.altero.pugpigbolt.ui.LauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** App.handleDeepLink: each link form reaches its screen or action. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * This is the app's own site root; links built on it are routed inside the app, unlike the
     * mail and foreign links below.
     */
    private static final String BASE = "https://localhost:8443";
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // start() also drains the intents the launcher started, so started() in each test lists
        // only the activities opened by its own links.
        StartedApp.start();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * As the expected intent lists show, withBackStack asks for the main screen to be launched
     * beneath the target screen.
     */
    private boolean open(String link, boolean withBackStack) {
        return App.handleDeepLink(activity, Uri.parse(link), withBackStack);
    }

    @Test
    public void tabAndTimelineLinksOpenTheirScreens() {
        // A timeline link carries the tab, the feed and, from the fragment, a story id into extras
        // of the main screen.
        assertTrue(open(BASE + "/t/news/news-world#story-7", false));
        Intent main = started().get(0);
        assertEquals(".ui.TabContainerActivity", main.getComponent().getShortClassName());
        assertEquals("news", main.getStringExtra("TCSA_SELECTED_TAB_NAME"));
        assertEquals("news-world", main.getStringExtra("TCSA_SELECTED_FEED_ID"));
        assertEquals("story-7", main.getStringExtra("TCSA_SELECTED_STORY_ID"));

        // A settings item of a shown tab opens over the main screen on that tab.
        assertTrue(open(BASE + "/t/settings/darkmode", false));
        List<Intent> intents = started();
        assertEquals(Arrays.asList(".ui.TabContainerActivity", ".ui.SubSettingActivity"), classes(intents));
        assertEquals("settings", intents.get(0).getStringExtra("TCSA_SELECTED_TAB_NAME"));

        // A hidden tab opens in its own screen, over the main screen when a back stack is asked for.
        assertTrue(open(BASE + "/t/more/fontsize", true));
        assertEquals(Arrays.asList(".ui.TabContainerActivity", ".ui.ExternalTabActivity", ".ui.SubSettingActivity"), classes(started()));
        // Without a back stack, only the hidden tab's own screen opens; the query string does not
        // stop the tab from matching.
        assertTrue(open(BASE + "/t/extra?a=1", false));
        assertEquals(Collections.singletonList(".ui.ExternalTabActivity"), classes(started()));

        // An id- prefix selects a dynamic timeline by id, with the prefix stripped; otherwise the
        // rest of the path, slashes included, is the timeline name.
        assertTrue(open(BASE + "/d/id-feed42", false));
        assertEquals("feed42", started().get(0).getStringExtra("TIMELINE_DYNAMIC_ID"));
        assertTrue(open(BASE + "/d/top/news", true));
        assertEquals("top/news", started().get(0).getStringExtra("TIMELINE_DYNAMIC"));

        // Unknown tabs are not handled, with or without a feed, and start nothing.
        assertFalse(open(BASE + "/t/nosuchtab/feed", false));
        assertFalse(open(BASE + "/t/nosuchtab", true));
        assertTrue(started().isEmpty());
    }

    @Test
    public void commandLinksOpenTheirScreensOrAct() {
        // Each pair is a command path and the single screen it opens without a back stack.
        String[][] screens = {
                {"timelineset/news", ".ui.FeedSelectActivity"}, {"custom_icon", ".ui.CustomIconsActivity"},
                {"analyticstracking", ".ui.AnalyticsConsentActivity"}, {"audioplayer", ".ui.AudioPlayerActivity"},
                {"onboarding", ".ui.OnboardingActivity"}};
        for (String[] screen : screens) {
            assertTrue(screen[0], open(BASE + "/c/" + screen[0], false));
            assertEquals(Collections.singletonList(screen[1]), classes(started()));
        }
        // The auth commands open what Auth offers for them; with a back stack the main screen is beneath.
        Intent[] auth = {App.getAuth().getLoginIntent(activity), App.getAuth().getLinkSubscriptionIntent(activity),
                App.getAuth().getVoucherCodeIntent(activity, "CODE1"),
                App.getAuth().isEligibleForStoreSubscriptionPurchase() ? new Intent(activity, com.altero.pugpigbolt.ui.SubscribeActivity.class) : null};
        String[] commands = {"signin", "register", "voucher/CODE1", "subscribe"};
        for (int i = 0; i < commands.length; i++) {
            // The link counts as handled exactly when Auth has a screen for that command.
            assertEquals(commands[i], auth[i] != null, open(BASE + "/c/" + commands[i], true));
            List<Intent> intents = started();
            if (auth[i] != null) {
                assertEquals(Arrays.asList(".ui.TabContainerActivity", auth[i].getComponent().getShortClassName()), classes(intents));
            } else {
                assertTrue(commands[i], intents.isEmpty());
            }
        }

        // A purchase runs in the background: the link counts as handled only without a back stack.
        assertTrue(open(BASE + "/c/buy/news-top", false));
        assertFalse(open(BASE + "/c/buy/news-top", true));

        // The logs command shows a dialog on the foreground activity after a delay, so the
        // activity is registered first and the looper is run for 600 ms; the link itself is still
        // reported as unhandled.
        App.setForegroundActivity(activity);
        assertFalse(open(BASE + "/c/logs", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // An unknown command and a timelineset command without a set name are both unhandled.
        assertFalse(open(BASE + "/c/nosuchcommand", false));
        assertFalse(open(BASE + "/c/timelineset", false));
        assertTrue(started().isEmpty());
    }

    @Test
    public void contentMailAndExternalLinks() {
        // Any other path on the app's host is a content page, opened in ContentActivity with the
        // full link as the DEEP_LINK extra.
        String story = BASE + "/2024/01/a-story.html";
        assertTrue(open(story, false));
        Intent content = started().get(0);
        assertEquals(".ui.ContentActivity", content.getComponent().getShortClassName());
        assertEquals(story, content.getStringExtra("DEEP_LINK"));

        // A mailto link is passed on with its URI as the intent data.
        assertTrue(open("mailto:editor@example.com", false));
        assertEquals(Uri.parse("mailto:editor@example.com"), started().get(0).getData());

        // A link to another host becomes an ACTION_VIEW intent with no component, so it opens
        // outside the app.
        assertTrue(open("https://example.com/page", false));
        Intent external = started().get(0);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(Uri.parse("https://example.com/page"), external.getData());

        // The app's own root page just opens the app.
        assertFalse(open(BASE + "/", false));
        assertTrue(started().isEmpty());
    }

    @Test
    public void linksFromOutsideTheAppOpenThroughTheLauncher() {
        // A browsable view intent for the app's host must resolve to LauncherActivity through the
        // manifest's intent filters.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + "/t/news/news-world#story-7")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LauncherActivity.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The launcher forwards the link it was started with, so the main screen it opens carries
        // the link's feed.
        Robolectric.buildActivity(LauncherActivity.class, view).setup();
        Intent main = started().get(0);
        assertEquals(".ui.TabContainerActivity", main.getComponent().getShortClassName());
        assertEquals("news-world", main.getStringExtra("TCSA_SELECTED_FEED_ID"));

        // A content link opens its page over the main screen.
        String story = BASE + "/2024/01/a-story.html";
        Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(story))).setup();
        List<Intent> intents = started();
        assertEquals(Arrays.asList(".ui.TabContainerActivity", ".ui.ContentActivity"), classes(intents));
        assertEquals(story, intents.get(1).getStringExtra("DEEP_LINK"));
    }
}
