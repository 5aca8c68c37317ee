package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.StoryManager
import java.io.IOException

/**
 * Downloads the saved stories' prefetch URLs into the cache. A background step of the update
 * chain: a failed asset is logged and the chain goes on.
 */
class SavedAssetsDownload(override val context: Context, workerParams: WorkerParameters) :
    BoltCoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val urls = StoryManager.getSavedPrefetchUrls()
        App.getLog().v("%s started for %d saved assets.", LOG_TAG, urls.size)
        for (url in urls) {
            try {
                // Only the fetch is wanted, so the returned stream is closed at once and never
                // read.
                App.getDownloader().download(url).close()
            } catch (e: IOException) {
                // Only IOException is caught; any other exception ends this run.
                App.getLog().w("%s failed to download %s: %s", LOG_TAG, url, e)
            }
        }
        // Success even when every url failed, and at once when no story is saved.
        return Result.success()
    }
}
