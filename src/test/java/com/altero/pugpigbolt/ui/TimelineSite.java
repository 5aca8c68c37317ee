package com.altero.pugpigbolt.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.altero.contentserver.ContentServer;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NetApp;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the stand-in content server with a catalog of two timeline feeds ("news"
 * group) of three stories each, counting the downloads of each feed; and the app started on it.
 */
public class TimelineSite {
    public static final String[] FEEDS = {"news-top", "news-world"};
    public final ContentServer server;
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /**
     * Writes every file under root before the server starts, so the first request already finds
     * them. Each feed gets stories "<feed>-1" to "<feed>-3", e.g. "news-top-2" at
     * "/stories/news-top-2.html", and the catalog lists the feeds in FEEDS order.
     */
    public static TimelineSite start(File root) throws Exception {
        StringBuilder catalog = new StringBuilder();
        for (String feed : FEEDS) {
            StringBuilder stories = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                stories.append(i > 1 ? "," : "").append(String.format(
                        "{\"id\": \"%1$s-%2$d\", \"title\": \"Story %2$d of %1$s\", \"url\": \"/stories/%1$s-%2$d.html\", \"type\": \"article\"}", feed, i));
            }
            write(root, "feeds/" + feed + ".json", "{\"metadata\": {\"name\": \"" + feed + "\"}, \"stories\": [" + stories + "]}");
            catalog.append(catalog.length() > 0 ? "," : "").append(String.format(
                    "{\"id\": \"%1$s\", \"title\": \"Feed %1$s\", \"url\": \"/feeds/%1$s.json\", \"group\": \"news\"}", feed));
        }
        write(root, "timelines.json", "{\"timelines\": [" + catalog + "]}");
        TimelineSite site = new TimelineSite(startServer(root));
        for (String feed : FEEDS) {
            String path = "/feeds/" + feed + ".json";
            // The counter is put in hits before its handler exists, so every feed has an entry, 0
            // until its first download.
            AtomicInteger count = new AtomicInteger();
            site.hits.put(feed, count);
            site.server.handle(path, exchange -> {
                count.incrementAndGet();
                // The file is read on each request, so rewriting it under root changes what the
                // next download returns.
                byte[] body = Files.readAllBytes(new File(root, path).toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
        }
        return site;
    }

    /** The server's port is fixed: waits while another test process holds it. */
    private static ContentServer startServer(File root) throws Exception {
        // Up to 120 tries one second apart, about two minutes, then the BindException is rethrown.
        // Other exceptions end the wait at once.
        for (int attempt = 1; ; attempt++) {
            try {
                return ContentServer.start(root);
            } catch (BindException e) {
                if (attempt == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private TimelineSite(ContentServer server) {
        this.server = server;
    }

    /**
     * Starts the app afresh for this test (App is a JVM-wide singleton): the Application, then the
     * launcher, until it opens the main screen, whose intent is returned. No timelines or saved
     * stories are left from an earlier test.
     */
    public Intent startApp() throws Exception {
        ((Map<?, ?>) NetApp.field(App.class, "cachedFeedTimelines").get(App.INSTANCE)).clear();
        NetApp.reset();
        Application application = RuntimeEnvironment.getApplication();
        // Called again by hand so the JVM-wide App starts over on the same Application.
        application.onCreate();
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent[] main = new Intent[1];
        // The intent is taken inside the condition. If the app is not ready within waitFor's
        // rounds, null is returned.
        waitFor(() -> App.isReady() && (main[0] = shadowOf(application).getNextStartedActivity()) != null);
        // Destroyed activities leave no AppCompat delegate that a later night-mode change recreates.
        launcher.pause().stop().destroy();
        for (Story story : StoryManager.getSavedStories()) {
            StoryManager.removeFromSaved(story);
        }
        return main[0];
    }

    private static void write(File root, String name, String text) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds (background downloads post to it). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 10 ms sleep: at least 5 s before false. The looper is idled before each
        // check, even when the condition already holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
