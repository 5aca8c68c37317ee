/*
 * Downloads every asset of one feed as a WorkManager coroutine worker, fetching all asset URLs
 * concurrently and reporting progress to the edition library as a (completed, total) pair with an
 * in-progress flag. A background run gives way to foreground downloader requests by returning
 * retry, both before starting and per asset. Edition runs also send start and finish analytics,
 * picked by whether the run is in the background. Every exit path clears the in-progress flag
 * before returning.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.internal.Util

class FeedAssetsDownload(override val context: Context, workerParams: WorkerParameters) :
    BoltCoroutineWorker(context, workerParams) {
    companion object {
        const val ID = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"
        const val IS_BACKGROUND = "com.altero.pugpigbolt.work.FeedAssetsDownload.IS_BACKGROUND"
        const val IS_EDITION = "com.altero.pugpigbolt.work.FeedAssetsDownload.IS_EDITION"
    }
    /**
     * ID is required input; the non-null assertion throws during construction if it is missing.
     */
    val identifier = workerParams.inputData.getString(ID)!!
    internal val isBackground = workerParams.inputData.getBoolean(IS_BACKGROUND, false)
    private val isEdition = workerParams.inputData.getBoolean(IS_EDITION, false)
    /**
     * Background runs report success even when they fail, so WorkManager does not record a failure
     * for them.
     */
    private val failResult = if (isBackground) Result.success() else Result.failure()

    override suspend fun doWork() = coroutineScope {
        if (isBackground && App.getDownloader().isHandlingRequests()) {
            App.getLog().v("$LOG_TAG delayed for '$identifier': client is handling foreground requests.")
            return@coroutineScope Result.retry()
        }
        App.getLog().v("$LOG_TAG started for '$identifier'.")
        try {
            val feed = App.getCatalogFeed().getFeedByFeedIdSynchronously(identifier) ?: return@coroutineScope failResult
            val completed = AtomicInteger(0)
            var successful = AtomicBoolean(true)
            val yielded = AtomicBoolean(false)
            // Progress (0, 1) with the flag set shows the download as started before the asset
            // count is known.
            App.getEditionLibrary().updateProgress(feed.identifier, true, Pair(0, 1))

            val assets = App.getEditionLibrary().assetsFor(feed.identifier)
            if (assets == null) {
                App.getLog().w("$LOG_TAG failed for '${feed.identifier}': non-existent feed.")
                App.getEditionLibrary().updateProgress(feed.identifier, false, Pair(0, 1))
                return@coroutineScope failResult
            }
            if (isEdition) {
                if (isBackground) {
                    App.getAnalytics().trackEditionBackgroundDownload(feed.identifier)
                } else {
                    App.getAnalytics().trackEditionDownload(feed.identifier)
                }
            }
            if (assets.isEmpty()) {
                App.getLog().v("$LOG_TAG succeeded for '${feed.identifier}': empty assets.")
                App.getEditionLibrary().updateProgress(feed.identifier, false, Pair(0, 1))
                trackSuccessfulEditionDownload(feed.identifier)
                return@coroutineScope Result.success()
            }
            // One coroutine per URL, all children of this coroutineScope; each catches its own
            // exceptions, so one failed asset does not cancel the others.
            val jobs = assets.map {url ->
                async {
                    // Checked again per asset, so foreground requests that begin mid-run stop
                    // assets that have not yet started; skipped assets count neither as completed
                    // nor as failed.
                    if (isBackground && App.getDownloader().isHandlingRequests()) {
                        App.getLog().v("$LOG_TAG delayed for '${identifier}': client is handling foreground requests.")
                        yielded.set(true)
                        return@async
                    }
                    try {
                        val response = App.getEditionLibrary().downloader.download(url)
                        // The response is closed at once; only its status is used, so the body is
                        // never read.
                        Util.closeQuietly(response)
                        // A non-successful response does not count toward progress and marks the
                        // download as failed, like an exception.
                        if (response.isSuccessful) {
                            // The flag drops to false once any asset has failed or the scope is
                            // cancelled. Example: with 4 assets where the third fails, progress
                            // goes (1,4), (2,4), then (3,4) with the flag false, and the run ends
                            // with failResult.
                            App.getEditionLibrary().updateProgress(
                                feed.identifier,
                                successful.get() && isActive,
                                Pair(completed.incrementAndGet(), assets.size)
                            )
                        } else {
                            successful.set(false)
                        }
                    } catch (e: Exception) {
                        successful.set(false)
                        // The cause is logged when present, as it usually holds the underlying
                        // network error.
                        val msg = e.cause?.toString() ?: e.toString()
                        App.getLog().w("$LOG_TAG for '${feed.identifier}' failed to download $url: $msg.")
                    }
                }
            }
            jobs.awaitAll()
            // An asset that gave way to foreground requests makes the whole download retry later.
            if (yielded.get()) {
                App.getEditionLibrary().updateProgress(feed.identifier, false, Pair(completed.get(), assets.size))
                return@coroutineScope Result.retry()
            }
            // Final progress keeps the completed count but clears the flag, whatever the outcome.
            App.getEditionLibrary().updateProgress(feed.identifier, false, Pair(completed.get(), assets.size))
            if (successful.get()) {
                App.getLog().v("$LOG_TAG completed for '${feed.identifier}'.")
                trackSuccessfulEditionDownload(feed.identifier)
                Result.success()
            } else {
                failResult
            }
        } catch (e: Exception) {
            // Covers failures outside the per-asset handlers, such as the feed lookup, and resets
            // progress to (0, 1).
            val msg = e.cause?.toString() ?: e.toString()
            App.getLog().w("$LOG_TAG failed for $identifier: $msg.")
            App.getEditionLibrary().updateProgress(identifier, false, Pair(0, 1))
            failResult
        }
    }

    /**
     * Sends analytics only for editions, and nothing for a null identifier.
     */
    private fun trackSuccessfulEditionDownload(identifier: String?) {
        identifier?.let {
            if (isEdition) {
                if (isBackground) {
                    App.getAnalytics().trackEditionBackgroundDownloaded(identifier)
                } else {
                    App.getAnalytics().trackEditionDownloaded(identifier)
                }
            }
        }
    }
}
