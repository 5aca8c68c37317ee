package com.altero.pugpigbolt.net;

/**
 * How a request uses the cache.
 */
public enum CachePolicy {
    /** Normal HTTP caching; the stale cached copy is served when the network fails. */
    HTTP_STANDARD_STALE_FALLBACK
}
