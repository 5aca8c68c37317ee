/*
 * Exercises NewDownloader over a Cache against a local ContentServer: callback and blocking
 * downloads, fallback to cached copies when the server is gone, a timeout that hands over the
 * cached copy before the network answer, and least-recently-used trimming. setUp gives each test a
 * fresh server root and cache folder; tearDown stops the server unless a test already did so and
 * set the field to null. record turns each callback into an Answer and counts down a latch, and
 * fetch waits on that latch and then a little longer, to check that exactly one callback came.
 */
package com.altero.pugpigbolt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.util.IRunnableWith2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

/** The downloader over the cache: callback and blocking forms, stale fallback, timeout, trimming. */
public class NewDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;
    private Cache cache;
    private NewDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // Separate fresh folders per test, so no cached entry carries over from another test.
        server = ContentServer.start(tmp.newFolder("site"));
        cache = new Cache(tmp.newFolder("cache"));
        // This header goes on every request; the first test checks that the server receives it.
        downloader = new NewDownloader(cache, new Headers.Builder().set("X-Pugpig-Bolt-Reader", "true").build());
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the server itself.
        if (server != null) server.stop();
    }

    /**
     * Writes a file into the server root so it is served as a static file at the returned URL.
     */
    private String put(String name, String body) throws IOException {
        Files.write(new File(server.root, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
        return url(name);
    }

    private static String url(String name) {
        return ContentServer.BASE_URL + "/" + name;
    }

    /** One answer of a handler: the body read (or null), the error, and the status code. */
    private static class Answer {
        /**
         * code stays -1 when no response arrived, which lets tests tell a transport error from an
         * HTTP status.
         */
        String body; Exception error; int code = -1;
    }

    private static IRunnableWith2<Response, Exception> record(List<Answer> answers, CountDownLatch done) {
        return (response, error) -> {
            Answer answer = new Answer();
            answer.error = error;
            if (response != null) {
                answer.code = response.code();
                // The body is read inside the callback; a read failure fails the test instead of
                // being recorded.
                try { answer.body = DownloaderUtils.getBodyFromResponse(response); } catch (IOException e) { fail(e.toString()); }
            }
            answers.add(answer);
            // Counted down only after the answer is added, so whoever waits on the latch finds it
            // in the list.
            done.countDown();
        };
    }

    private Answer fetch(String url) throws InterruptedException {
        List<Answer> answers = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        downloader.download(url, record(answers, done));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The short pause gives a second, unwanted callback time to show up before the count is
        // checked.
        Thread.sleep(100);
        assertEquals("one answer only", 1, answers.size());
        return answers.get(0);
    }

    @Test
    public void fetchesThroughTheCacheAndFallsBackToStaleCopiesOffline() throws Exception {
        List<String> readerHeader = new CopyOnWriteArrayList<>();
        server.handle("/a.json", exchange -> {
            // One entry per request that reaches the server; the expected single "true" shows the
            // first fetch made one request carrying the header.
            readerHeader.add(exchange.getRequestHeaders().getFirst("X-Pugpig-Bolt-Reader"));
            byte[] body = "v1".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        Answer fresh = fetch(url("a.json"));
        assertEquals(200, fresh.code);
        assertEquals("v1", fresh.body);
        assertNull(fresh.error);
        assertEquals(Collections.singletonList("true"), readerHeader);
        assertTrue(cache.isInCache(HttpUrl.get(url("a.json"))));
        // Nothing is left in flight once the single callback has run.
        assertFalse(downloader.isHandlingRequests());

        // An HTTP error is a response, not an error.
        Answer missing = fetch(url("missing.json"));
        assertEquals(404, missing.code);
        assertNull(missing.error);
        // A url that cannot be requested is an error.
        Answer bad = fetch("not a url");
        assertEquals(-1, bad.code);
        assertNotNull(bad.error);

        // From here every request fails at the network level; null keeps tearDown from stopping
        // the server again.
        server.stop();
        server = null;
        // The callback form hands over both the cached body and an IOException, so the caller gets
        // content and also learns it is stale.
        Answer stale = fetch(url("a.json"));
        assertEquals("v1", stale.body);
        assertTrue(stale.error instanceof IOException);
        // The blocking form returns the cached copy instead of throwing; try-with-resources closes
        // the response.
        try (Response response = downloader.download(HttpUrl.get(url("a.json")))) {
            assertEquals("v1", response.body().string());
        }
        // b.json was never fetched, so there is no copy and only the error comes back.
        Answer none = fetch(url("b.json"));
        assertEquals(-1, none.code);
        assertTrue(none.error instanceof IOException);
        try {
            downloader.download(HttpUrl.get(url("b.json")));
            fail("no copy to fall back to");
        } catch (IOException expected) {
        }
    }

    @Test
    public void timeoutHandsOverTheCachedCopyWhileTheNetworkIsSlow() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.handle("/feed.json", exchange -> {
            // The first request answers at once and is cached as v1; later ones sleep 2.5 s,
            // longer than the 1 s timeout used below.
            int n = requests.incrementAndGet();
            if (n > 1) {
                try { Thread.sleep(2500); } catch (InterruptedException ignored) { }
            }
            byte[] body = ("v" + n).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        assertEquals("v1", fetch(url("feed.json")).body);

        List<Answer> early = new CopyOnWriteArrayList<>();
        List<Answer> late = new CopyOnWriteArrayList<>();
        CountDownLatch earlyDone = new CountDownLatch(1);
        CountDownLatch lateDone = new CountDownLatch(1);
        // Two callbacks: the first gets the cached v1 when the 1 s timeout expires, and the second
        // gets the network answer when it finally arrives.
        downloader.download(url("feed.json"), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, new Timeout(1), record(early, earlyDone), record(late, lateDone));
        // Two seconds is more than the 1 s timeout but less than the 2.5 s server delay, so only
        // the cached copy can have arrived by then.
        assertTrue(earlyDone.await(2, TimeUnit.SECONDS));
        assertEquals("v1", early.get(0).body);
        assertTrue(late.isEmpty());
        // The slow request is still in flight after the early answer.
        assertTrue(downloader.isHandlingRequests());
        assertTrue(lateDone.await(10, TimeUnit.SECONDS));
        assertEquals("v2", late.get(0).body);
        // The early callback is not called a second time when the network answer arrives.
        assertEquals(1, early.size());
    }

    @Test
    public void trimsTheLeastRecentlyUsedEntriesAndKeepsWhatItIsTold() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) {
            // The bodies are all the same length, so the three cache entries are about the same
            // size.
            assertEquals(200, fetch(put(name, "same size body " + name)).code);
        }
        // Fetching a again marks it as used after b and c, so from least to most recent the order
        // is b, c, a.
        fetch(url("a")); // a is now the most recently used; b the least
        HttpUrl a = HttpUrl.get(url("a")), b = HttpUrl.get(url("b")), c = HttpUrl.get(url("c"));

        // A target one byte below the current size forces out at least one entry, and the least
        // recently used, b, is the one removed.
        cache.reduceCacheSizeByRemovingOldestItems(cache.okCache.size() - 1, Collections.emptySet());
        assertFalse(cache.isInCache(b));
        assertTrue(cache.isInCache(a));
        assertTrue(cache.isInCache(c));

        // A target of 0 would empty the cache, but c is in the keep set, so a goes and c stays.
        cache.reduceCacheSizeByRemovingOldestItems(0L, Collections.singleton(c));
        assertFalse(cache.isInCache(a));
        assertTrue(cache.isInCache(c));
    }
}
