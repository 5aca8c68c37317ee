package com.altero.pugpigbolt.domain;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

/**
 * The catalog of feeds at config.timeLinesURL: {"timelines": [feed entries]} (see FeedReference).
 * It is downloaded when created, and again on a lookup while no download has succeeded yet. Callbacks run on the main thread. The synchronous lookups answer from the catalog
 * as loaded; off the main thread they first wait for the download in progress.
 */
public class CatalogFeed {
    private final String url;
    private final NewDownloader downloader;
    /**
     * Starts at 1 so lookups wait for the first download. It is counted down when a download ends,
     * loaded or not, and off-main-thread lookups wait on it.
     */
    private volatile CountDownLatch inFlight = new CountDownLatch(1);
    private volatile boolean loadedOk = false;
    private final List<Runnable> pending = new ArrayList<>();
    private volatile List<FeedReference> feeds = new ArrayList<>();
    /**
     * Guarded by the pending lock, together with the latch swap.
     */
    private boolean loading = false;

    public CatalogFeed(String timelinesUrl, NewDownloader downloader) {
        this.url = timelinesUrl;
        this.downloader = downloader;
        load(null);
    }

    /** Downloads the catalog again; onLoaded (may be null) runs when it is done, loaded or not. */
    private void load(Runnable onLoaded) {
        // At most one download runs at a time. A call made during one only queues its callback,
        // which runs when that download ends.
        synchronized (pending) {
            if (onLoaded != null) {
                pending.add(onLoaded);
            }
            if (loading) {
                return;
            }
            loading = true;
            // A latch still at 1 is kept, so threads already waiting on it are released by this
            // download.
            if (inFlight.getCount() == 0) {
                inFlight = new CountDownLatch(1);
            }
        }
        downloader.download(url, (response, error) -> {
            List<FeedReference> loaded = parse(response);
            if (loaded != null) {
                // A failed download keeps the previous feeds. loadedOk stays true once any
                // download has succeeded.
                feeds = loaded;
                loadedOk = true;
            } else {
                App.getLog().w("Catalog download failed: %s", error);
            }
            List<Runnable> done;
            synchronized (pending) {
                loading = false;
                // Counted down on failure too, so waiting threads do not sit out the 60-second
                // timeout.
                inFlight.countDown();
                // Callbacks are copied and cleared under the lock, but posted outside it.
                done = new ArrayList<>(pending);
                pending.clear();
            }
            Handler main = new Handler(Looper.getMainLooper());
            for (Runnable runnable : done) {
                main.post(runnable);
            }
        });
    }

    private List<FeedReference> parse(Response response) {
        if (response == null) {
            return null;
        }
        try {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONArray entries = JSONUtils.parse(response.body().string()).optJSONArray("timelines");
            if (entries == null) {
                return null;
            }
            URL base = new URL(url);
            List<FeedReference> result = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                // Entries without an id are skipped. A malformed url throws, and then the whole
                // catalog is treated as failed.
                if (entry != null && !TextUtils.isEmpty(entry.optString("id"))) {
                    result.add(new FeedReference(entry, base));
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            // Closed in every case, including the early returns.
            response.close();
        }
    }

    private void awaitLoaded() {
        // The main thread never blocks. It gets the feeds as they stand, which is the empty list
        // before the first load.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (!loadedOk) {
                load(null);
            }
            try {
                // Waits at most 60 seconds. On timeout or interrupt, the current feeds are used.
                inFlight.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private FeedReference find(String feedId) {
        for (FeedReference feed : feeds) {
            if (feed.identifier.equals(feedId)) {
                return feed;
            }
        }
        return null;
    }

    /** Gives the feed, or null when the catalog has none of that id, once the catalog is loaded. */
    public void getFeedByFeedId(String feedId, IRunnableWith<FeedReference> callback) {
        // find runs when the runnable does, so it sees the feeds as loaded by then.
        Runnable answer = () -> callback.run(find(feedId));
        if (loadedOk) {
            new Handler(Looper.getMainLooper()).post(answer);
        } else {
            load(answer);
        }
    }

    public FeedReference getFeedByFeedIdSynchronously(String feedId) {
        awaitLoaded();
        return find(feedId);
    }

    /**
     * The feeds of a group (a tab's name), in catalog order. Drafts are listed only in admin mode;
     * a feed offered by a timeline set is listed only while the user has it selected.
     */
    public List<FeedReference> getFilteredAuthorisedOrderedFeedsForGroup(String group) {
        awaitLoaded();
        boolean adminMode = !TextUtils.isEmpty(App.getAdminModeCode());
        Set<String> offered = new HashSet<>();
        for (BoltConfig.TimelineSet set : App.getConfig().timelineSets.values()) {
            offered.addAll(set.feeds);
        }
        // With no offered feeds the selection is never consulted, so the user's sets are not read.
        Collection<String> selected = offered.isEmpty() ? offered : App.getTimelineSets();
        List<FeedReference> result = new ArrayList<>();
        for (FeedReference feed : feeds) {
            if (feed.group.equals(group) && (!feed.isDraft || adminMode)
                    && (!offered.contains(feed.identifier) || selected.contains(feed.identifier))) {
                result.add(feed);
            }
        }
        return result;
    }
}
