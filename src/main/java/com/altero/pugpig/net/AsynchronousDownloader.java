/*
 * Bridges URLRequest to OkHttp: the constructor alone starts the call, and every outcome,
 * including a missing URL, reaches the handler through a post to the main looper rather than being
 * called inline.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs a request (without any cache) and hands the answer to the handler on the main thread.
 * An HTTP status of 400 or more comes with an error as well as the body.
 */
public class AsynchronousDownloader {
    public AsynchronousDownloader(final URLRequest request, final AsynchronousDownloadCompletionHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (request.url == null) {
            // Posted rather than called directly, so the handler runs later on the main thread,
            // just as it does for a real reply.
            main.post(() -> handler.run(null, null, new IOException("no URL")));
            return;
        }
        // A body is always labelled form-encoded, whatever its content; with no body, null is
        // passed to the builder.
        RequestBody body = request.body == null ? null : RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), request.body);
        Request httpRequest = new Request.Builder().url(request.url).method(request.method, body).build();
        // A fresh client is built for each request; callTimeout bounds the whole call, and a call
        // that runs past it arrives through onFailure.
        new OkHttpClient.Builder().callTimeout(request.timeoutSeconds, TimeUnit.SECONDS).build().newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> handler.run(null, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                URLResponse urlResponse = new URLResponse(response.code());
                byte[] data = null;
                // The error is set from the status before the body is read, so a 404 still hands
                // over its body; a failed read then replaces that error.
                Exception error = response.code() >= 400 ? new IOException("HTTP " + response.code()) : null;
                try {
                    data = response.body().bytes();
                } catch (IOException e) {
                    error = e;
                } finally {
                    // Closing in finally releases the response even when reading the body throws.
                    response.close();
                }
                final byte[] finalData = data;
                final Exception finalError = error;
                main.post(() -> handler.run(urlResponse, finalData, finalError));
            }
        });
    }
}
