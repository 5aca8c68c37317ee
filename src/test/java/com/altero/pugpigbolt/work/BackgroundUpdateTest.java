/*
 * Runs the background update under Robolectric against a local content server and checks the work
 * that follows from it. Each test gets a fresh folder, server and WorkManager from
 * EditionContent.serve. It then starts the app and waits for the downloader to go idle, so
 * start-up downloads are over before the test acts. One test prepares a viewed feed, a downloaded
 * edition and a saved story, runs the update once, and reads which tagged works succeeded. The
 * other holds a foreground request open to show a background asset download giving way and being
 * retried.
 */
package com.altero.pugpigbolt.work;

import static com.altero.pugpigbolt.work.EditionContent.BASE;
import static com.altero.pugpigbolt.work.EditionContent.get;
import static com.altero.pugpigbolt.work.EditionContent.state;
import static com.altero.pugpigbolt.work.EditionContent.inCache;
import static com.altero.pugpigbolt.work.EditionContent.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.StartedApp;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;

/** The periodic background update and the work it chains. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        // Runs before StartedApp.start, so the WorkManager delegate that getInstance returns and
        // the server are both in place first.
        server = EditionContent.serve(tmp.newFolder());
        StartedApp.start();
        workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        waitFor(() -> !App.getDownloader().isHandlingRequests());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<WorkInfo> tagged(String tag) {
        return get(workManager.getWorkInfosByTag(tag));
    }

    @Test
    public void backgroundUpdateIsScheduledOnStartAndChainsItsDownloads() throws Exception {
        // A non-null state means app start has already enqueued this unique work.
        waitFor(() -> state("background_edition_update") != null);

        FeedReference.setFeedViewed("news-top");
        App.getEditionLibrary().download("ed-1");
        // The edition's download must have succeeded and the downloader gone idle, so that
        // download is over before the update runs.
        waitFor(() -> state("BoltDownload-ed-1") == WorkInfo.State.SUCCEEDED
                && !App.getDownloader().isHandlingRequests());
        EditionContent.write(server.root, "saved/s.jpg", "s");
        StoryManager.addToSaved(new Story("{\"x-id\": \"saved-1\", \"entry\": {\"id\": \"saved-1\", \"title\": \"Saved\", \"url\": \""
                + BASE + "/saved/s.html\", \"prefetch\": [\"" + BASE + "/saved/s.jpg\"]}}"));

        // Runs the update once now instead of waiting for its schedule; getResult().get() blocks
        // until the request is stored.
        workManager.enqueue(OneTimeWorkRequest.from(BackgroundUpdate.class)).getResult().get();
        String tag = BackgroundUpdate.BACKGROUND_UPDATE_TAG;
        // Waits for at least four tagged works, the length of the expected list below, and for
        // every one of them to be finished, whether it succeeded or failed.
        waitFor(() -> tagged(tag).size() >= 4 && tagged(tag).stream().allMatch(info -> info.getState().isFinished()));
        List<String> succeeded = new ArrayList<>();
        for (WorkInfo info : tagged(tag)) {
            if (info.getState() == WorkInfo.State.SUCCEEDED) {
                for (String name : info.getTags()) {
                    if (name.startsWith("com.altero.pugpigbolt.work.") && !name.equals(tag)) {
                        // WorkManager tags each request with its worker's class name, and dropping
                        // the 27-character package prefix turns
                        // com.altero.pugpigbolt.work.FeedAssetsDownload into FeedAssetsDownload;
                        // the shared tag itself is skipped.
                        succeeded.add(name.substring(27));
                    }
                }
            }
        }
        // Natural order, so the result does not depend on the order WorkManager lists the works;
        // BackgroundUpdate$ReportWorker sorts ahead of FeedAssetsDownload.
        succeeded.sort(null);
        // The viewed and latest timeline feed (news-top), the edition, the saved assets, the report.
        assertEquals("[BackgroundUpdate$ReportWorker, FeedAssetsDownload, FeedAssetsDownload, SavedAssetsDownload]", succeeded.toString());
        assertTrue(inCache("news-top") && inCache("ed-1"));
        assertTrue(App.getDownloader().getCache().isInCache(HttpUrl.get(BASE + "/saved/s.jpg")));
    }

    @Test
    public void backgroundDownloadGivesWayToForegroundRequestsAndRetries() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler holds its request open until the latch is released and then answers 404, so
        // a request for /block stays in flight until then.
        server.handle("/block", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // The edition's feed answer starts a foreground request, still in flight when its assets come.
        byte[] feed = Files.readAllBytes(new File(server.root, "feeds/ed-1.json").toPath());
        server.handle("/feeds/ed-1.json", exchange -> {
            // This download starts before the feed is answered, so the app has a foreground
            // request pending when the worker goes on to the feed's assets.
            App.getDownloader().download(BASE + "/block", (response, error) -> {
                if (response != null) {
                    response.close();
                }
            });
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        // Runs the ed-1 asset download directly, flagged both as background work and as an
        // edition.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FeedAssetsDownload.class)
                .setInputData(new Data.Builder().putString(FeedAssetsDownload.ID, "ed-1")
                        .putBoolean(FeedAssetsDownload.IS_BACKGROUND, true).putBoolean(FeedAssetsDownload.IS_EDITION, true).build())
                .build();
        workManager.enqueue(request);
        try {
            // Run once and enqueued again (a dropped download would have ended SUCCEEDED).
            waitFor(() -> get(workManager.getWorkInfoById(request.getId())).getRunAttemptCount() == 1
                    && get(workManager.getWorkInfoById(request.getId())).getState() == WorkInfo.State.ENQUEUED);
        } finally {
            // Released in finally, even when the wait fails, so the blocked handler thread answers
            // and ends instead of waiting forever.
            release.countDown();
        }
    }
}
