/*
 * Robolectric tests of the news timeline tab, the saved tab and a hidden tab, served by a
 * TimelineSite over a temporary folder. setUp follows a deep link to a story in the news-world
 * feed, builds the tab activity from the intent that the link started, and waits for that feed's
 * page to load. tearDown runs the activity down and stops the server. The helpers find a feed's
 * page among the news tab's child fragments, fetch the JavaScript interfaces registered on its web
 * view, and call their methods by reflection, parsing the JSON strings they return. site.hits
 * counts feed downloads per feed and shows whether a reload or retry reached the server.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.net.analytics.AnalyticsDispatcherTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NetApp;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedTimeline;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.ExternalTabActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.pugpigbolt.ui.TimelineSite;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** The timeline tab, saved stories, and hidden tabs, on the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TimelineSite site;
    private ActivityController<TabContainerActivity> controller;
    private TabContainerActivity activity;
    private ViewPager2 pager;

    @Before
    public void setUp() throws Exception {
        site = TimelineSite.start(tmp.newFolder("site"));
        site.startApp();
        // A deep link to a story of the second feed opens the tab screen there.
        assertTrue(App.handleDeepLink(RuntimeEnvironment.getApplication(), Uri.parse("https://localhost:8443/t/news/news-world#news-world-2"), false));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(TabContainerActivity.class, intent).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.pager);
        // Every test therefore begins with the deep-linked news-world feed downloaded and its page
        // on screen.
        assertTrue(TimelineSite.waitFor(() -> loaded("news-world") != null));
    }

    @After
    public void tearDown() {
        // The null checks let teardown run even when setUp failed before these fields were set.
        if (controller != null) controller.pause().stop().destroy();
        if (site != null) site.server.stop();
    }

    /** The feed's page, else null. */
    private FeedTimelineFragment page(String feedId) {
        Fragment group = activity.getSupportFragmentManager().findFragmentByTag("tab_news");
        if (group == null) return null;
        for (Fragment page : group.getChildFragmentManager().getFragments()) {
            // Every child of the news group must be a FeedTimelineFragment, or this cast throws.
            FeedTimelineFragment feed = (FeedTimelineFragment) page;
            // A page is returned only while it has a view, because callers go on to read its
            // views.
            if (feed.timeline.getFeedId().equals(feedId) && feed.getView() != null) return feed;
        }
        return null;
    }

    /** The feed's page once its feed has downloaded, else null. */
    private FeedTimelineFragment loaded(String feedId) {
        FeedTimelineFragment feed = page(feedId);
        // A page whose feed has not downloaded yet counts as absent, so waitFor keeps polling.
        return feed != null && feed.timeline.hasLoadedContent() ? feed : null;
    }

    /**
     * Matches on name and argument count only, taking the first public method (inherited ones
     * included) that fits. setAccessible allows public methods declared on classes that are not
     * public. If nothing matches, NoSuchMethodException is thrown.
     */
    private static Object call(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Object bridge(TimelineFragment fragment, String name) {
        // Two interfaces are used: "pugpigBridgeService" for data the page pulls, and "bridge" for
        // calls such as timelineIsReady and setSaved.
        return shadowOf(fragment.webView).getJavascriptInterface(name);
    }

    private static JSONObject pull(TimelineFragment fragment, String method) throws Exception {
        // Only no-argument bridge methods that return a JSON object string can be pulled this way.
        return new JSONObject((String) call(bridge(fragment, "pugpigBridgeService"), method));
    }

    private static int visibility(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    @Test
    public void timelineTabPagesThroughBothFeedsEachDownloadedAndServedToThePage() throws Exception {
        assertEquals(2, pager.getAdapter().getItemCount());
        TabLayout feeds = activity.findViewById(R.id.feed_tabs);
        assertEquals("Feed news-top", feeds.getTabAt(0).getText().toString());
        // The deep link named news-world, the second feed, so the pager opens on position 1.
        assertEquals(1, pager.getCurrentItem());
        FeedTimelineFragment world = loaded("news-world");
        JSONObject info = pull(world, "timelineInfo");
        // The source URL keeps the deep link's story fragment "#news-world-2".
        assertTrue(info.getString("sourceURL"), info.getString("sourceURL").endsWith("/t/news-world#news-world-2"));
        assertEquals("news-world", info.getJSONObject("feedReference").getString("id"));
        assertEquals("news-world", info.getJSONObject("metadata").getString("name"));
        assertEquals("Timeline", info.getString("timelineType"));
        JSONArray stories = pull(world, "stories").getJSONArray("stories");
        assertEquals(3, stories.length());
        assertEquals("news-world-1", stories.getJSONObject(0).getJSONObject("entry").getString("id"));
        assertEquals(0, pull(world, "savedStories").getJSONArray("savedStories").length());
        // Marking the second story read must appear in readStories as a [feed id, story id] pair.
        StoryManager.setStoryRead(new com.altero.pugpigbolt.domain.Story(stories.getJSONObject(1)));
        assertTrue(pull(world, "readStories").toString().contains("[\"news-world\",\"news-world-2\"]"));

        // Picking the other feed's tab moves there and is tracked.
        feeds.getTabAt(0).view.performClick();
        // The tap is logged with the current page's path as the category and the tapped tab's text
        // as the parameter.
        assertTrue(logged("Analytics event BoltTimelinePickerTapped", "category:/t/news/news-world", "param:Feed news-top"));
        // The pager is moved directly and without animation so the test does not rely on the tap
        // having already turned the page.
        pager.setCurrentItem(0, false);
        assertTrue(TimelineSite.waitFor(() -> loaded("news-top") != null));
        assertEquals("news-top-3", pull(loaded("news-top"), "stories").getJSONArray("stories").getJSONObject(2).getJSONObject("entry").getString("id"));
        // Both feeds must have been fetched from the server at least once.
        assertTrue(site.hits.get("news-top").get() > 0);
        assertTrue(site.hits.get("news-world").get() > 0);
    }

    @Test
    public void reorderedFeedsKeepEachPageOnItsOwnFeed() throws Exception {
        // After the feed list is reversed, position 1 must hold news-top. Checking the fragment's
        // own feed id as well as the adapter's catches a page left showing the feed that used to
        // sit at that position.
        TimelinePagerAdapter adapter = (TimelinePagerAdapter) pager.getAdapter();
        ArrayList<FeedReference> feeds = new ArrayList<>(App.getCatalogFeed().getFilteredAuthorisedOrderedFeedsForGroup("news"));
        Collections.reverse(feeds);
        adapter.setFeeds(feeds);
        assertTrue(TimelineSite.waitFor(() -> adapter.getFragment(1) != null));
        assertEquals("news-top", adapter.getFeedId(1));
        assertEquals("news-top", adapter.getFragment(1).timeline.getFeedId());
    }

    @Test
    public void readyCallHidesTheMaskNoReadyCallShowsTheErrorAndRetryReloads() throws Exception {
        FeedTimelineFragment world = loaded("news-world");
        assertEquals(View.VISIBLE, visibility(world, R.id.loading_mask));
        // A ready call with a version hides the loading mask and records that version app-wide.
        call(bridge(world, "bridge"), "timelineIsReady", "{\"version\": \"7.1\"}");
        assertEquals(View.GONE, visibility(world, R.id.loading_mask));
        assertEquals("7.1", App.getBoltWebVersion());

        pager.setCurrentItem(0, false);
        assertTrue(TimelineSite.waitFor(() -> loaded("news-top") != null));
        FeedTimelineFragment top = loaded("news-top");
        String page = shadowOf(top.webView).getLastLoadedUrl();
        // Unlike the https deep-link host, the timeline page itself loads from a local http
        // server.
        assertTrue(page, page.startsWith("http://localhost:") && page.endsWith("/bolt_timeline.html"));
        // A finished page load starts the watchdog. At 9 s the error is still hidden; at 10 s in
        // total it shows, the mask hides, and the web view is blanked to about:blank.
        shadowOf(top.webView).getWebViewClient().onPageFinished(top.webView, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, visibility(top, R.id.timeline_error));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, visibility(top, R.id.timeline_error));
        assertEquals(View.GONE, visibility(top, R.id.loading_mask));
        assertEquals("about:blank", shadowOf(top.webView).getLastLoadedUrl());

        // The feed's download count is taken first, so the wait below can tell that retry fetched
        // the feed again as well as reloading the same page.
        int downloads = site.hits.get("news-top").get();
        top.getView().findViewById(R.id.loading_error_retry).performClick();
        assertEquals(View.GONE, visibility(top, R.id.timeline_error));
        assertEquals(View.VISIBLE, visibility(top, R.id.loading_mask));
        assertEquals(page, shadowOf(top.webView).getLastLoadedUrl());
        assertTrue(TimelineSite.waitFor(() -> site.hits.get("news-top").get() > downloads));
        // The page's own load fails.
        WebViewClient client = shadowOf(top.webView).getWebViewClient();
        // A failed load shows the error at once, without waiting for the watchdog.
        client.onReceivedError(top.webView, WebViewClient.ERROR_CONNECT, "refused", top.webView.getUrl());
        assertEquals(View.VISIBLE, visibility(top, R.id.timeline_error));
        // Retried within ten seconds, the failed load's watchdog does not show the error over the
        // new load.
        client.onPageFinished(top.webView, page);
        // The first finish arms a watchdog; retry and a new finish follow 5 s later; after 6 s
        // more, 11 s have passed since the first finish but only 6 s since the second. The error
        // stays hidden only if the first watchdog no longer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        top.getView().findViewById(R.id.loading_error_retry).performClick();
        client.onPageFinished(top.webView, page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, visibility(top, R.id.timeline_error));
    }

    @Test
    public void pullToRefreshDownloadsTheFeedAgain() throws Exception {
        FeedTimelineFragment world = loaded("news-world");
        // An empty ready payload is enough for the page to count as ready, and after it swipe
        // refresh is enabled.
        call(bridge(world, "bridge"), "timelineIsReady", "{}");
        assertTrue(world.swipeRefresh.isEnabled());
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection. Calling it directly does what a user's pull would do.
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) NetApp.field(SwipeRefreshLayout.class, "mListener").get(world.swipeRefresh);
        int downloads = site.hits.get("news-world").get();
        listener.onRefresh();
        // The wait ends only after a new download and after the spinner has stopped; the page is
        // then told through evaluated JavaScript that mentions PullToRefresh.
        assertTrue(TimelineSite.waitFor(() -> site.hits.get("news-world").get() > downloads && !world.swipeRefresh.isRefreshing()));
        assertTrue(shadowOf(world.webView).getLastEvaluatedJavascript().contains("PullToRefresh"));
    }

    @Test
    public void emptyFeedUrlAndUnreachableServerGoToTheErrorView() throws Exception {
        // A feed whose URL is empty: its download fails, the page gets no stories, and the error
        // shows without waiting for the watchdog.
        FeedReference reference = new FeedReference(new JSONObject("{\"id\": \"empty\", \"url\": \"\"}"), new URL("https://localhost:8443/timelines.json"));
        ((Map<String, FeedTimeline>) NetApp.field(App.class, "cachedFeedTimelines").get(App.INSTANCE))
                .put("empty", new FeedTimeline(reference, App.getURLRewriter(), "", ""));
        FeedTimelineFragment empty = new FeedTimelineFragment();
        Bundle args = new Bundle();
        args.putString(FeedTimelineFragment.TIMELINE_FEED_ID, "empty");
        empty.setArguments(args);
        // commitNow attaches the page synchronously, so its views and bridges exist before the
        // wait begins.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, empty).commitNow();
        assertTrue(TimelineSite.waitFor(() -> visibility(empty, R.id.timeline_error) == View.VISIBLE));
        assertFalse(empty.timeline.hasLoadedContent());
        // The stories reply is compared as raw text, to an empty list.
        assertEquals("{\"stories\": []}", call(bridge(empty, "pugpigBridgeService"), "stories"));

        // The server goes away: the feed cannot download, the error shows, and the page's update
        // time is not the epoch of the missing response time.
        site.server.stop();
        pager.setCurrentItem(0, false);
        assertTrue(TimelineSite.waitFor(() -> page("news-top") != null && visibility(page("news-top"), R.id.timeline_error) == View.VISIBLE));
        FeedTimelineFragment top = page("news-top");
        assertEquals(View.GONE, visibility(top, R.id.loading_mask));
        assertEquals(0, pull(top, "stories").getJSONArray("stories").length());
        // The reported update time must not fall back to 1970, the epoch that a missing response
        // time would give.
        assertFalse(pull(top, "updateTime").getString("dateTime").startsWith("1970"));
    }

    @Test
    public void setSavedSavesAndUnsavesAndTheSavedTabListsThemNewestFirstAfterARestart() throws Exception {
        FeedTimelineFragment world = loaded("news-world");
        JSONArray stories = pull(world, "stories").getJSONArray("stories");
        Object legacy = bridge(world, "bridge");
        // Stories at indexes 0, 2 and 1 (news-world-1, -3 and -2) are saved in that order. Calling
        // setSaved again on index 1 unsaves it, which leaves news-world-3 and news-world-1, newest
        // first.
        for (int i : new int[] {0, 2, 1}) {
            call(legacy, "setSaved", new JSONObject().put("story", stories.getJSONObject(i)).toString());
        }
        call(legacy, "setSaved", new JSONObject().put("story", stories.getJSONObject(1)).toString());
        // Saved state is looked up by the story's "x-id" field.
        assertFalse(StoryManager.isSaved(stories.getJSONObject(1).getString("x-id")));
        assertEquals("[[\"news-world\",\"news-world-3\"],[\"news-world\",\"news-world-1\"]]",
                pull(world, "savedStories").getJSONArray("savedStories").toString());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Analytics event BoltTabTapped", "param:saved"));
        TimelineFragment saved = (TimelineFragment) activity.getSupportFragmentManager().findFragmentByTag("tab_saved");
        assertEquals("Saved", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("SavedTimeline", pull(saved, "timelineInfo").getString("timelineType"));
        JSONArray listed = pull(saved, "stories").getJSONArray("stories");
        assertEquals(2, listed.length());
        assertEquals("news-world-3", listed.getJSONObject(0).getJSONObject("entry").getString("id"));

        // A new process reads the saved stories back from their file.
        NetApp.field(StoryManager.class, "savedStories").set(null, null);
        assertEquals("news-world-3", StoryManager.getSavedStories().get(0).getId());
        assertEquals("news-world-1", StoryManager.getSavedStories().get(1).getId());
        assertEquals(2, StoryManager.getSavedStories().size());
    }

    @Test
    public void hiddenTabOpensInItsOwnScreenWithItsToolbarIcon() throws Exception {
        // "extra" is a hidden tab, so its deep link opens a separate ExternalTabActivity and not a
        // tab of the main screen.
        assertTrue(App.handleDeepLink(activity, Uri.parse("https://localhost:8443/t/extra"), false));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ExternalTabActivity> externalController = Robolectric.buildActivity(ExternalTabActivity.class, intent).setup();
        ExternalTabActivity external = externalController.get();
        Fragment fragment = external.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(fragment instanceof WebViewFragment);
        WebView web = fragment.getView().findViewById(R.id.webview);
        assertEquals("https://localhost:8443/web/extra.html", shadowOf(web).getLastLoadedUrl());

        Toolbar toolbar = external.findViewById(R.id.toolbar);
        // The menu item's id is the hashCode of the string "icons". The item must carry a title
        // and an icon, and invoking it must start CustomIconsActivity.
        assertEquals("Icons", String.valueOf(toolbar.getMenu().findItem("icons".hashCode()).getTitle()));
        assertNotNull(toolbar.getMenu().findItem("icons".hashCode()).getIcon());
        toolbar.getMenu().performIdentifierAction("icons".hashCode(), 0);
        assertEquals(CustomIconsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        externalController.pause().stop().destroy();

        // An intent for an unknown tab name makes the activity finish during create, so it is
        // destroyed straight from there.
        Intent unknown = ExternalTabActivity.Companion.createIntent(activity, "nothing", null, null, null);
        ActivityController<ExternalTabActivity> closed = Robolectric.buildActivity(ExternalTabActivity.class, unknown).create();
        assertTrue(closed.get().isFinishing());
        closed.destroy();
    }
}
