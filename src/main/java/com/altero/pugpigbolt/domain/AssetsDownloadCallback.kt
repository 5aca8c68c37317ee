package com.altero.pugpigbolt.domain

import android.os.Bundle
import com.altero.pugpigbolt.util.IRunnableWith
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.HttpUrl

/**
 * Ends a timeline download started by EditionLibrary.assetsFor: resumes the continuation with the
 * timeline's prefetch URLs, or with null when the download failed and no stories are known. The
 * downloader may report twice (cached, then fresh); only the first report resumes.
 */
class AssetsDownloadCallback(
    private val continuation: Continuation<List<HttpUrl>?>,
    private val timeline: FeedTimeline
) : IRunnableWith<Bundle> {

    private val resumed = AtomicBoolean(false)

    override fun run(result: Bundle?) {
        // A continuation resumed twice throws IllegalStateException, so every report after the
        // first returns here.
        if (resumed.getAndSet(true)) return
        val urls = timeline.prefetchUrls
        // A null result counts as success.
        val failed = result?.getBoolean(FeedTimeline.DOWNLOAD_ERROR, false) == true
        // A failed download still yields the URLs of stories already known; null only when there
        // are none.
        continuation.resume(if (failed && urls.isEmpty()) null else urls)
    }
}
