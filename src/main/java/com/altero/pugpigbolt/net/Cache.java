package com.altero.pugpigbolt.net;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * The disk cache of HTTP responses that every downloader shares. Without a directory nothing is
 * cached.
 */
public class Cache {
    private static final long MAX_SIZE = Long.MAX_VALUE; // trimmed by the edition library's garbage collection

    private final File dir;
    final okhttp3.Cache okCache;

    public Cache(File dir) {
        this.dir = dir;
        okCache = dir != null ? new okhttp3.Cache(dir, MAX_SIZE) : null;
    }

    /** Whether a response for the url has been stored (fresh or not). */
    public boolean isInCache(HttpUrl url) {
        // Relies on OkHttp's disk layout, where an entry's body sits in the file named by its key
        // plus ".1".
        return dir != null && new File(dir, okhttp3.Cache.key(url) + ".1").exists();
    }

    /**
     * Removes the least recently used entries whose url is not in keep, until the cache holds at
     * most maxBytes. 0 removes everything not kept.
     */
    public void reduceCacheSizeByRemovingOldestItems(long maxBytes, Set<HttpUrl> keep) {
        if (okCache == null) return;
        try {
            // urls() runs from the least to the most recently used entry
            Iterator<String> urls = okCache.urls();
            // Size is re-read after every removal, so trimming stops once it is at or under
            // maxBytes. Kept urls are skipped, so the cache may still end above maxBytes.
            while (okCache.size() > maxBytes && urls.hasNext()) {
                // HttpUrl.parse gives null for an unparsable url, and such an entry is removed.
                if (!keep.contains(HttpUrl.parse(urls.next()))) {
                    urls.remove();
                }
            }
        } catch (IOException ignored) {
        }
    }
}
