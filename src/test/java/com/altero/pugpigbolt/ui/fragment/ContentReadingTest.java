/*
 * Robolectric tests that write a catalog and a three-story feed into a temporary folder, serve
 * them from ContentServer, start the app and host a FeedTimelineFragment, then open stories
 * through the timeline page's JavaScript bridge and drive ContentActivity and ImageGalleryActivity
 * through their pagers, menus and touch events. Checks rest on pager positions, read marks,
 * analytics log lines and the intents that StartedApp records. Two Robolectric shadows stand in
 * for PdfRenderer and its Page: the renderer takes the page size from the file's MediaBox, and a
 * page can be told to fail one render. Downloads finish off the main thread and post back to it,
 * so the helpers keep idling the main looper while they wait. setUp has to finish, with the feed
 * in the catalog and three articles in the timeline, before any test opens a story.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.net.analytics.AnalyticsDispatcherTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.ui.ContentActivity;
import com.altero.pugpigbolt.ui.ImageGalleryActivity;
import com.altero.pugpigbolt.ui.adapter.ContentPagerAdapter;
import com.altero.pugpigbolt.ui.views.ContentPdfLayout;
import com.altero.pugpigbolt.ui.views.ContentWebView;
import com.altero.pugpigbolt.ui.views.ZoomableImageView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Reading stories, sharing them and the image gallery, from a feed on the stand-in
 * content server with a web story, a PDF story with a hotspot and an event story.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ContentReadingTest.ShadowPdfRenderer.class, ContentReadingTest.ShadowPdfPage.class})
public class ContentReadingTest {
    // Absolute URLs are built on this base so they match what the server reports, such as the
    // swipe event's story URL.
    private static final String BASE = ContentServer.BASE_URL;
    // Given to the event story in the feed and expected back unchanged as the shared text.
    private static final String SHARE_URL = BASE + "/share/s3";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Started in setUp and stopped in tearDown; the reading test also stops it itself to read
    // offline.
    private ContentServer server;
    // Only its JavaScript bridge is used, to open and share stories the way the timeline page
    // would.
    private TimelineFragment timelineFragment;
    // Its own feed, so no timeline or read mark is left from another test.
    private static String feedId;

    @Before
    public void setUp() throws Exception {
        File root = folder.getRoot();
        // Static, so the static helpers timelineStory and story can look up this feed's timeline.
        feedId = "reading-" + System.nanoTime();
        write(root, "timelines.json", "{\"timelines\": [{\"id\": \"" + feedId + "\", \"title\": \"Top stories\", \"url\": \"/feeds/" + feedId + ".json\","
                + " \"group\": \"news\", \"allow_navigator\": true}]}");
        // Story order sets the indexes used throughout: 0 is the web story, 1 is the PDF story
        // with its two hotspots, and 2 is the event story with share URL, header style, start, end
        // and location.
        write(root, "feeds/" + feedId + ".json", "{\"stories\": ["
                + "{\"id\": \"s1\", \"title\": \"Web story\", \"url\": \"/s/s1.html\", \"thumbnailurl\": \"/img/a.png\"},"
                + "{\"id\": \"s2\", \"title\": \"PDF story\", \"section\": \"Business\", \"url\": \"/s/s2.html\", \"pdf_url\": \"/s/s2.pdf\", \"thumbnailurl\": \"/img/b.png\","
                + " \"pdf_hotspots\": [{\"url\": \"/s/s1.html\", \"hotspots\": [{\"x\": 0.2, \"y\": 0.5, \"w\": 0.4, \"h\": 0.2}]},"
                + " {\"url\": \"/s/s3.html\", \"hotspots\": [{\"x\": 0.25, \"y\": 0.55, \"w\": 0.1, \"h\": 0.1}]}]},"
                + "{\"id\": \"s3\", \"title\": \"Event story\", \"section\": \"Events\", \"url\": \"/s/s3.html\", \"shareurl\": \"" + SHARE_URL + "\","
                + " \"categories\": [{\"scheme\": \"http://schema.pugpig.com/header_style\", \"term\": \"display:text(Doors 10:30)\"}],"
                + " \"startdate\": \"2026-05-01T10:00:00Z\", \"enddate\": \"2026-05-01T12:30:00Z\", \"location\": \"Hall 2\"}]}");
        // Each story page is minimal HTML; only its URL is checked.
        for (String id : new String[] {"s1", "s2", "s3"}) {
            write(root, "s/" + id + ".html", "<p>" + id + "</p>");
        }
        // One 200 x 300 pt page.
        write(root, "s/s2.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox [0 0 200 300]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
        // write makes parent folders itself, but ImageIO.write does not, so the image folder is
        // made first.
        new File(root, "img").mkdirs();
        // Two plain 40 x 30 PNGs serve as thumbnails; b.png is also served through a blocking
        // handler in the reading test.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "img/a.png"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(root, "img/b.png"));
        // Started only after every file exists, since it serves straight from this folder.
        server = ContentServer.start(root);
        // The app starts once the server is up, and the wait below polls until the catalog holds
        // this feed.
        StartedApp.start();
        waitFor(() -> App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId) != null);

        // The feed's timeline page, of which only the bridges are used here.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        timelineFragment = new FeedTimelineFragment();
        Bundle args = new Bundle();
        args.putString(FeedTimelineFragment.TIMELINE_FEED_ID, feedId);
        timelineFragment.setArguments(args);
        // commitNow attaches the fragment at once, so its view and bridge exist before the wait.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, timelineFragment).commitNow();
        // Three articles, one per story in the feed written above.
        waitFor(() -> App.getTimelineByFeedIdSynchronously(feedId).getArticles().size() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void readingPagesTheFeedFromTheChosenStory() throws Exception {
        // The PDF story's thumbnail loads only when the test lets it.
        CountDownLatch thumbnailLoads = new CountDownLatch(1);
        // Counts how many requests for b.png the blocking handler has answered.
        AtomicInteger thumbnailsServed = new AtomicInteger();
        // Replaces plain file serving for this one path: each request waits on the latch before it
        // is answered.
        server.handle("/img/b.png", exchange -> {
            try {
                thumbnailLoads.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = Files.readAllBytes(new File(folder.getRoot(), "img/b.png").toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client's download completes.
            exchange.close();
            thumbnailsServed.incrementAndGet();
        });
        // Index 2 is the event story, so the pager should open on its last page.
        ContentActivity activity = openFromTimeline(2);
        ViewPager2 pager = activity.findViewById(R.id.content_pager);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(2, pager.getCurrentItem());
        // The header style's display text, colon and all.
        assertEquals("Doors 10:30", String.valueOf(activity.getTitle()));
        // The current page's web view has loaded that story's own URL.
        assertTrue(shadowOf(webView(activity, 2)).getLastLoadedUrl().endsWith("/s/s3.html"));
        assertTrue(StoryManager.hasReadStory(story(2)));
        // The bridge reports read stories as feed id and story id pairs.
        assertTrue(timelineFragment.getTimelineBridge().readStories().contains("[\"" + feedId + "\",\"s3\"]"));

        // The scrubber moves the pager to the chosen page: the PDF story renders its page.
        RecyclerView scrubber = activity.findViewById(R.id.scrubber);
        // One scrubber row per story in the feed.
        assertEquals(3, scrubber.getAdapter().getItemCount());
        // The Pages item hides the scrubber, then shows it again.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Each selection of Pages toggles the scrubber, so two calls log a close and then an open.
        activity.onOptionsItemSelected(item(menu, "Pages"));
        assertTrue(logged("Analytics event BoltScrubberClose"));
        activity.onOptionsItemSelected(item(menu, "Pages"));
        assertTrue(logged("Analytics event BoltScrubberOpen"));
        // Lets the scrubber lay out and bind its rows before they are looked up.
        idleFor(100);
        // A row rebound to a story whose thumbnail is loading no longer shows the previous story's
        // one, and once rebound to a cached one, that load coming late does not replace it.
        RecyclerView.ViewHolder row = scrubber.findViewHolderForAdapterPosition(0);
        ImageView thumbnail = row.itemView.findViewById(R.id.image);
        // Row 0 is the web story, whose a.png is served normally, so its thumbnail arrives and is
        // kept for the check below.
        waitFor(() -> thumbnail.getDrawable() != null);
        Drawable cached = thumbnail.getDrawable();
        // Position 1 is the PDF story, whose thumbnail is held by the latch, so rebinding must
        // clear the old image rather than leave it.
        scrubber.getAdapter().onBindViewHolder(row, 1);
        assertNull(thumbnail.getDrawable());
        // Back on the web story, whose thumbnail is already loaded; only after this are the held
        // b.png requests let through.
        scrubber.getAdapter().onBindViewHolder(row, 0);
        idleFor(10);
        thumbnailLoads.countDown();
        // The sleep and the extra idle give a late b.png result time to post before the row is
        // checked.
        waitFor(() -> thumbnailsServed.get() == 2);
        Thread.sleep(200);
        idleFor(10);
        assertSame(cached, thumbnail.getDrawable());
        // Clicking row 1 should move the pager to the PDF story and log the scrubber events.
        scrubber.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleFor(300);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(logged("Analytics event BoltScrubberItemSelected", "param:1"));
        assertTrue(logged("Analytics event BoltScrubberSectionSelected", "param:Events"));
        ContentPdfLayout pdf = find(page(activity, 1), ContentPdfLayout.class);
        // The page is ready once its image view has been laid out and holds a drawable.
        waitFor(() -> pdf.findViewById(R.id.imageview).getWidth() > 0 && ((ZoomableImageView) pdf.findViewById(R.id.imageview)).getDrawable() != null);
        assertEquals(View.GONE, page(activity, 1).findViewById(R.id.content_progress).getVisibility());
        assertTrue(StoryManager.hasReadStory(story(1)));

        // The hi-res overlay renders again after a render that failed.
        View overlay = pdf.findViewById(R.id.overlayview);
        // The overlay appears once its high-resolution render has finished.
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        // The next render throws once; ShadowPdfPage clears the flag as it throws.
        ShadowPdfPage.failNextRender = true;
        drag(pdf);
        // Waits until the failing render has happened and the overlay is visible again.
        waitFor(() -> !ShadowPdfPage.failNextRender && overlay.getVisibility() == View.VISIBLE);
        drag(pdf);
        // During a drag the overlay is hidden until the following render completes.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);

        // A tap on the hotspot highlights it, over the hotspot also in a right-to-left layout, and
        // opens its story, the first page.
        pdf.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ZoomableImageView image = pdf.findViewById(R.id.imageview);
        // normalizedToPixels maps fractions of the page to view pixels; this is the first
        // hotspot's top-left corner.
        Point topLeft = image.normalizedToPixels(0.2f, 0.5f);
        // The tap at 0.3, 0.6 lies inside both hotspots (the first covers x 0.2 to 0.6 and y 0.5
        // to 0.7, the second x 0.25 to 0.35 and y 0.55 to 0.65); the asserts below expect the
        // first, which links to story 0.
        Point point = image.normalizedToPixels(0.3f, 0.6f);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap.
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        pdf.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Gives the highlight and the move to the linked story time to run.
        idleFor(1000);
        View highlight = pdf.findViewById(R.id.highlightview);
        assertEquals(topLeft.x, highlight.getLeft());
        assertEquals(topLeft.y, highlight.getTop());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(StoryManager.hasReadStory(story(0)));

        // Only pages the user swipes to count as swipes.
        assertFalse(logged("Analytics event BoltSwipe"));
        pager.beginFakeDrag();
        // A fake drag of 70% of the pager width to the left moves from page 0 to page 1.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        // The swipe event carries the URL of the page swiped to.
        assertTrue(logged("Analytics event BoltSwipeForward", "param:" + BASE + "/s/s2.html"));

        // A PDF page destroyed while its hotspot highlights opens nothing.
        ContentPdfLayout shown = find(page(activity, 1), ContentPdfLayout.class);
        point = ((ZoomableImageView) shown.findViewById(R.id.imageview)).normalizedToPixels(0.3f, 0.6f);
        now = SystemClock.uptimeMillis();
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        View flash = shown.findViewById(R.id.highlightview);
        // Runs one looper task at a time, up to 1000, so the page can be destroyed while the
        // highlight still shows and before anything it scheduled runs.
        for (int i = 0; i < 1000 && flash.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, flash.getVisibility());
        // After the page is destroyed the pager must stay on page 1.
        shown.onDestroy();
        idleFor(1000);
        assertEquals(1, pager.getCurrentItem());

        // A content deep link opens one page with that URL.
        App.handleDeepLink(activity, Uri.parse(BASE + "/s/s2.html"), false);
        // The deep link starts a ContentActivity, which is then built from that intent.
        Intent link = StartedApp.started().get(0);
        ContentActivity linked = Robolectric.buildActivity(ContentActivity.class, link).setup().get();
        idleFor(100);
        ViewPager2 linkPager = linked.findViewById(R.id.content_pager);
        assertTrue(linkPager.getAdapter() instanceof ContentPagerAdapter);
        // The link gives a single page rather than the whole feed.
        assertEquals(1, linkPager.getAdapter().getItemCount());
        assertTrue(shadowOf(webView(linked, 0)).getLastLoadedUrl().endsWith("/s/s2.html"));

        // With the server gone and the PDF not in the cache, the page shows nothing and stops
        // loading.
        App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0, Collections.emptySet());
        server.stop();
        // Opening the PDF story again now has no server and no cached copy.
        ContentActivity offline = openFromTimeline(1);
        waitFor(() -> page(offline, 1).findViewById(R.id.content_progress).getVisibility() == View.GONE);
        // The image view keeps a drawable, but one with no bitmap.
        assertNull(((BitmapDrawable) ((ZoomableImageView) page(offline, 1).findViewById(R.id.imageview)).getDrawable()).getBitmap());
    }

    @Test
    public void sharingSendsTheShareUrlAndEventDates() throws Exception {
        // The event story, which has both a share URL and start and end dates.
        ContentActivity activity = openFromTimeline(2);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(item(menu, "Share"));
        // Share starts a chooser wrapping an ACTION_SEND intent.
        Intent chooser = StartedApp.started().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SHARE_URL, send.getStringExtra(Intent.EXTRA_TEXT));
        // The share event carries the story's edition.
        assertTrue(logged("Analytics event BoltShareOpened", "pugpigEditionName#5=Top stories"));

        activity.onOptionsItemSelected(item(menu, "Add to calendar"));
        Intent insert = StartedApp.started().get(0);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // Begin and end times are the feed's start and end dates as epoch milliseconds.
        assertEquals(ZonedDateTime.parse("2026-05-01T10:00:00Z").toInstant().toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(ZonedDateTime.parse("2026-05-01T12:30:00Z").toInstant().toEpochMilli(), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Event story", insert.getStringExtra(CalendarContract.Events.TITLE));

        // The web story has no share URL: no share item, and the timeline's share call sends nothing.
        ViewPager2 pager = activity.findViewById(R.id.content_pager);
        // Jumping without animation to the web story rebuilds the toolbar menu for it.
        pager.setCurrentItem(0, false);
        idleFor(100);
        // item returns null when no entry has that title.
        assertNull(item(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(), "Share"));
        Object bridge = shadowOf(timelineFragment.getView().<android.webkit.WebView>findViewById(R.id.timeline_webview)).getJavascriptInterface("bridge");
        // The timeline's share call for the web story, which has no share URL.
        ReflectionHelpers.callInstanceMethod(bridge, "shareStory", ClassParameter.from(String.class, timelineStory(0)));
        assertTrue(StartedApp.started().isEmpty());
    }

    @Test
    public void galleryShowsTheDownloadedImagesWithCaptions() throws Exception {
        // The web story, whose page bridge opens the gallery.
        ContentActivity activity = openFromTimeline(0);
        Object bridge = shadowOf(webView(activity, 0)).getJavascriptInterface("bridge");
        // Two images, the second pointing at a file the server does not have, starting at index 0.
        ReflectionHelpers.callInstanceMethod(bridge, "openGallery", ClassParameter.from(String.class,
                "{\"images\": [{\"url\": \"" + BASE + "/img/a.png\", \"caption\": \"A harbour\", \"copyright\": \"(c) A\"},"
                        + " {\"url\": \"" + BASE + "/img/missing.png\", \"caption\": \"Lost\", \"copyright\": \"(c) B\"}], \"index\": 0}"));
        Intent intent = StartedApp.started().get(0);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        ViewPager2 pager = gallery.findViewById(R.id.gallery_pager);
        // One gallery page per image.
        assertEquals(2, pager.getAdapter().getItemCount());

        View first = galleryPage(gallery, 0);
        waitFor(() -> first.findViewById(R.id.gallery_image).getVisibility() == View.VISIBLE);
        assertNotNull(((ZoomableImageView) first.findViewById(R.id.gallery_image)).getDrawable());
        // Once the image has loaded, the progress view is no longer found in the page.
        assertNull(first.findViewById(R.id.gallery_progress));
        TextView caption = first.findViewById(R.id.gallery_caption);
        assertEquals("A harbour", caption.getText().toString());
        assertEquals(View.VISIBLE, caption.getVisibility());
        assertEquals("(c) A", ((TextView) first.findViewById(R.id.gallery_copyright)).getText().toString());

        // The missing image leaves the page loading: progress shown, no image, caption hidden.
        pager.setCurrentItem(1, false);
        idleFor(100);
        View second = galleryPage(gallery, 1);
        // Gives the failed download time to come back before the page is checked.
        Thread.sleep(500);
        idleFor(100);
        assertEquals(View.VISIBLE, second.findViewById(R.id.gallery_progress).getVisibility());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.gallery_image).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.gallery_caption).getVisibility());
    }

    /** Opens the story at this index as the timeline page does, through its bridge. */
    private ContentActivity openFromTimeline(int index) throws Exception {
        // The timeline WebView's JavaScript interface named bridge, taken from its shadow.
        Object bridge = shadowOf(timelineFragment.getView().<android.webkit.WebView>findViewById(R.id.timeline_webview)).getJavascriptInterface("bridge");
        // Passes the story's JSON as the timeline page would.
        ReflectionHelpers.callInstanceMethod(bridge, "viewArticle", ClassParameter.from(String.class, timelineStory(index)));
        // The first started intent must carry the timeline as its source screen.
        Intent intent = StartedApp.started().get(0);
        assertEquals("/Timeline", intent.getStringExtra("SOURCE_SCREEN"));
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // Lets the content pages bind before the caller looks them up.
        idleFor(100);
        return activity;
    }

    private static String timelineStory(int index) throws Exception {
        // The story at this index in the timeline's JSON array, as a JSON string.
        return new JSONArray(App.getTimelineByFeedIdSynchronously(feedId).getJSON()).getJSONObject(index).toString();
    }

    private static Story story(int index) {
        return App.getTimelineByFeedIdSynchronously(feedId).getArticles().get(index);
    }

    private static View page(ContentActivity activity, int position) {
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which by
        // default is the position.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    // Same tag lookup for gallery pages.
    private static View galleryPage(ImageGalleryActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("f" + position).getView();
    }

    private static ContentWebView webView(ContentActivity activity, int position) {
        return find(page(activity, position), ContentWebView.class);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the item title as a CharSequence.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    // Depth-first search that returns the root itself when it matches, and null when no view of
    // the type is found.
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // For a view that is not a ViewGroup the loop condition fails at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // A vertical drag of 60 px, from y 200 to y 260, over 40 ms.
    private static void drag(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 260, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 260, 0));
    }

    private static void idleFor(long millis) {
        // Runs the main looper while advancing its clock by the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Up to 1000 rounds of 10 ms idle plus 10 ms sleep; the final assert fails the test if the
    // condition never held.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idleFor(10);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void write(File root, String name, String text) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        // ISO-8859-1 writes each character as one byte, the same charset the PDF shadow decodes
        // with.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The device's PDF library is not in Robolectric: this one reads the page size of the file. */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * The PdfRenderer this shadow backs, passed to each Page it opens.
         */
        @RealObject
        PdfRenderer real;
        /**
         * Kept so that close can close it.
         */
        ParcelFileDescriptor fd;
        /**
         * Page size in points, read from the MediaBox in the constructor.
         */
        int width;
        int height;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
            this.fd = fd;
            // Reads the whole file into an array of its stat size.
            byte[] bytes = new byte[(int) fd.getStatSize()];
            new FileInputStream(fd.getFileDescriptor()).read(bytes);
            // The MediaBox must start at 0 0 with integer sizes: "/MediaBox [0 0 200 300]" gives
            // width 200 and height 300; without a match the constructor throws IOException.
            Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            if (!box.find()) {
                throw new IOException("not a PDF");
            }
            width = Integer.parseInt(box.group(1));
            height = Integer.parseInt(box.group(2));
        }

        @Implementation
        protected int getPageCount() {
            // Every file is treated as having a single page.
            return 1;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Calls the real Page constructor, which ShadowPdfPage's __constructor__ intercepts to
            // link the page to this document.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            // Closing the renderer closes the file descriptor it was given.
            fd.close();
        }
    }

    // Reports the document's page size and renders nothing, with an optional single failure.
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        /**
         * Volatile: set by the test and read on whichever thread renders.
         */
        static volatile boolean failNextRender;
        ShadowPdfRenderer document;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract gives the renderer's ShadowPdfRenderer, whose width and height the
            // page reports.
            document = Shadow.extract(renderer);
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        /**
         * Leaves the bitmap untouched, or throws once and clears the flag when a failure was asked
         * for.
         */
        @Implementation
        protected void render(android.graphics.Bitmap bitmap, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {
            if (failNextRender) {
                failNextRender = false;
                throw new IllegalStateException("render failed");
            }
        }

        /**
         * Nothing to release: the renderer's close closes the file.
         */
        @Implementation
        protected void close() {
        }
    }
}
