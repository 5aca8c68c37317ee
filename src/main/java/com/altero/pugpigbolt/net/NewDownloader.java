package com.altero.pugpigbolt.net;

import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads over OkHttp through the shared Cache, adding the default headers to every request.
 * Callbacks run on a background thread with (response, null), or (null, error) when nothing could
 * be fetched; the caller closes the response. A response that is not successful is still a
 * response. When the network fails the stale cached copy is handed over with the error.
 */
public class NewDownloader {
    /**
     * One daemon thread serves the timeout checks of every downloader, so it never keeps the
     * process alive.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Downloader timeouts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A cache-only request that accepts a copy of any age. On a cache miss OkHttp answers 504 with
     * no cacheResponse.
     */
    private static final CacheControl STALE = new CacheControl.Builder().onlyIfCached().maxStale(Integer.MAX_VALUE, TimeUnit.SECONDS).build();

    private final Cache cache;
    private final OkHttpClient client;
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    public NewDownloader(Cache cache, Headers defaultHeaders) {
        this.cache = cache;
        client = new OkHttpClient.Builder()
                .cache(cache.okCache)
                .addInterceptor(chain -> {
                    Request.Builder builder = chain.request().newBuilder();
                    for (String name : defaultHeaders.names()) {
                        // Headers already set on the request win over the defaults.
                        if (chain.request().header(name) == null) builder.header(name, defaultHeaders.get(name));
                    }
                    return chain.proceed(builder.build());
                })
                .build();
    }

    public Cache getCache() {
        return cache;
    }

    /** Whether requests of this downloader are in flight. */
    public boolean isHandlingRequests() {
        // Counts network calls from start to answer; the cache reads in cached() are not counted.
        return requestsInFlight.get() > 0;
    }

    public void download(String url, IRunnableWith2<Response, Exception> handler) {
        // The same handler serves as both handlers, with no timeout, so it is called exactly once.
        download(url, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, Timeout.distantFuture, handler, handler);
    }

    /**
     * When the network has not answered within the timeout, timeoutHandler gets the cached copy
     * (if there is one); handler gets the network's answer whenever it comes.
     */
    public void download(String url, CachePolicy policy, Timeout timeout, IRunnableWith2<Response, Exception> timeoutHandler, IRunnableWith2<Response, Exception> handler) {
        final Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) { // a null or malformed url
            // Called synchronously on the caller's thread, not on a background thread.
            handler.run(null, e);
            return;
        }
        // Set when the network answers, so the timer skips the fallback. With a timeout,
        // timeoutHandler may get the cached copy and handler may still get the network answer
        // later.
        final AtomicBoolean answered = new AtomicBoolean(false);
        requestsInFlight.incrementAndGet();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answered.set(true);
                requestsInFlight.decrementAndGet();
                // cached() is a blocking cache read on OkHttp's callback thread; it gives null
                // when nothing is cached.
                handler.run(policy == CachePolicy.HTTP_STANDARD_STALE_FALLBACK ? cached(request) : null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                answered.set(true);
                requestsInFlight.decrementAndGet();
                handler.run(response, null);
            }
        });
        // distantFuture is compared by identity: a new Timeout(Integer.MAX_VALUE) would still be
        // scheduled.
        if (timeout != Timeout.distantFuture) {
            timer.schedule(() -> {
                if (!answered.get()) {
                    Response response = cached(request);
                    // With nothing cached, timeoutHandler is not called at all.
                    if (response != null) timeoutHandler.run(response, null);
                }
            }, timeout.seconds, TimeUnit.SECONDS);
        }
    }

    /** Blocking; the stale cached copy is returned when the network fails. */
    public Response download(HttpUrl url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        requestsInFlight.incrementAndGet();
        try {
            // An HTTP error status is returned, not thrown; only I/O failures fall back to the
            // cache.
            return client.newCall(request).execute();
        } catch (IOException e) {
            Response response = cached(request);
            if (response == null) throw e;
            return response;
        } finally {
            requestsInFlight.decrementAndGet();
        }
    }

    private Response cached(Request request) {
        try {
            Response response = client.newCall(request.newBuilder().cacheControl(STALE).build()).execute();
            // Only a response actually served from the cache counts; the 504 from a miss is closed
            // and dropped.
            if (response.cacheResponse() != null) return response;
            response.close();
        } catch (IOException ignored) {
        }
        return null;
    }
}
