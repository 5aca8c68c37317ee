/*
 * Builds the content that a test serves and provides the helpers that tests poll with. serve
 * writes a catalog and three feeds, each with one story that prefetches a page and an image, and
 * writes those files too. It then installs a new WorkManager before starting the server. inCache
 * checks the app's cache, while state, get and waitFor read WorkManager and wait for a condition
 * while running the main looper.
 */
package com.altero.pugpigbolt.work;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

/**
 * Test content: a catalog with the timeline feed news-top and the storefront editions ed-1
 * (Magazine) and ed-2 (Special), each feed with two assets; a WorkManager of this test's own.
 */
public class EditionContent {
    public static final String BASE = ContentServer.BASE_URL;

    public static ContentServer serve(File root) throws Exception {
        // Each entry points to /feeds/<id>.json; for example, entry("ed-1", "Issue 1", "editions",
        // "Magazine") gives id ed-1, group editions and a filter category whose term is Magazine.
        write(root, "timelines.json", "{\"timelines\": [" + entry("news-top", "Top stories", "news", "News")
                + "," + entry("ed-1", "Issue 1", "editions", "Magazine") + "," + entry("ed-2", "Special 1", "editions", "Special") + "]}");
        for (String id : new String[] {"news-top", "ed-1", "ed-2"}) {
            // The prefetch list holds root-relative paths, /ed-1/a.html and /ed-1/b.jpg for ed-1,
            // which are exactly the files written next and the URLs that assets returns.
            write(root, "feeds/" + id + ".json", "{\"stories\": [{\"id\": \"" + id + "-a\", \"title\": \"A\", \"url\": \"/" + id
                    + "/a.html\", \"prefetch\": [\"/" + id + "/a.html\", \"/" + id + "/b.jpg\"]}]}");
            write(root, id + "/a.html", "<p>a</p>");
            write(root, id + "/b.jpg", "b");
        }
        // A fresh WorkManager (in-memory database) for this test's application.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(RuntimeEnvironment.getApplication().getPackageName()).build();
        // Replaces the instance that WorkManager.getInstance returns, so works from an earlier
        // test are not seen.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        return ContentServer.start(root);
    }

    private static String entry(String id, String title, String group, String term) {
        return "{\"id\": \"" + id + "\", \"title\": \"" + title + "\", \"url\": \"/feeds/" + id + ".json\", \"group\": \"" + group
                + "\", \"categories\": [{\"scheme\": \"http://schema.pugpig.com/filter\", \"term\": \"" + term + "\"}]}";
    }

    public static void write(File root, String name, String text) throws Exception {
        File file = new File(root, name);
        // Creates any missing folders, such as feeds for feeds/ed-1.json; an existing file is
        // overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** The feed's assets and the feed itself. */
    public static HttpUrl[] assets(String id) {
        return new HttpUrl[] {HttpUrl.get(BASE + "/" + id + "/a.html"), HttpUrl.get(BASE + "/" + id + "/b.jpg"), HttpUrl.get(BASE + "/feeds/" + id + ".json")};
    }

    public static boolean inCache(String id) {
        // Returns false at the first URL not in the cache, so all three URLs must be cached.
        for (HttpUrl url : assets(id)) {
            if (!App.getDownloader().getCache().isInCache(url)) {
                return false;
            }
        }
        return true;
    }

    /** The future's value (a WorkManager query). */
    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            // Any failure, interruption included, becomes an unchecked AssertionError, so
            // conditions passed to waitFor need not handle checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The state of the unique work, null before it is enqueued. */
    public static WorkInfo.State state(String uniqueName) {
        List<WorkInfo> infos = get(WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName));
        // Only the first WorkInfo is read; an empty list means nothing is enqueued under the name.
        return infos.isEmpty() ? null : infos.get(0).getState();
    }

    /** Runs the main looper until the condition holds (at most 60 s). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end && !condition.getAsBoolean(); ) {
            // Idling runs the tasks already posted to the paused main looper, such as main-thread
            // callbacks, and the 10 ms sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so a condition still false after 60 s fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
