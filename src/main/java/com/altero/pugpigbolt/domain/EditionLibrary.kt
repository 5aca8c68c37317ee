package com.altero.pugpigbolt.domain

import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.altero.pugpig.util.Dictionary
import com.altero.pugpig.util.StringUtils
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigaudio.util.RunnableWith
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.Cache
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.net.Timeout
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload

import java.io.File
import java.io.FileNotFoundException
import java.time.temporal.TemporalAmount
import java.util.Collections
import java.util.Date

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import okhttp3.Headers
import okhttp3.HttpUrl

import org.json.JSONArray


class EditionLibrary(private val db: File, val cache: Cache, additionalHeaders: Headers) {
    companion object {
        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"

        const val AUTO_ARCHIVE_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.AUTO_ARCHIVE_PREFERENCE_KEY"
        const val LAST_READ_PREFERENCE_KEY = "com.altero.pugpigbolt.domain.EditionLibrary.LAST_READ_PREFERENCE_KEY"
    }

    var forceKeepList: Set<HttpUrl> = setOf()

    val downloader = NewDownloader(cache, additionalHeaders)

    val downloadedIdentifiers: MutableSet<String>
    private val downloadingIdentifiers: MutableSet<String>
    private val cachedProgress: MutableMap<String, Pair<Int, Int>>

    init {
        val set: MutableSet<String> = LinkedHashSet()
        // A missing file means no editions have been downloaded yet, so it is read as an empty
        // JSON array.
        val str = try {
            String(db.inputStream().use { it.readBytes() })
        } catch (e: FileNotFoundException) {
            "[]"
        }

        // Unparseable contents also fall back to an empty list.
        val array = JSONUtils.parseArray(str) ?: JSONArray()
        for (i in 0..(array.length()-1)) {
            array.optString(i)?.let {
                set.add(it)
            }
        }
        downloadedIdentifiers = Collections.synchronizedSet(set)
        downloadingIdentifiers = Collections.synchronizedSet(LinkedHashSet())
        cachedProgress = Collections.synchronizedMap(LinkedHashMap())
    }

    var autoArchivePeriod: TemporalAmount
        get() {
            // A stored period that fails to parse or is no longer among the configured options
            // falls back to the configured default.
            return TimeUtils.temporalAmountFromString(UserDefaults().stringForKey(AUTO_ARCHIVE_PREFERENCE_KEY))
                ?.takeIf { it in App.getConfig().autoArchive.options }
                ?: App.getConfig().autoArchive.defaultOption
        }
        set(value) {
            UserDefaults().apply {
                setObject(value.toString(), AUTO_ARCHIVE_PREFERENCE_KEY)
                synchronize()
            }
        }

    private var lastRead: Dictionary
        get() {
            return UserDefaults().dictionaryForKey(LAST_READ_PREFERENCE_KEY) ?: Dictionary()
        }
        set(value) {
            UserDefaults().apply {
                setObject(value, LAST_READ_PREFERENCE_KEY)
                synchronize()
            }
        }

    private fun getLastReadDate(editionId: String): Date? {
        // The stored value is epoch milliseconds as a string (see updateLastReadDate); a missing,
        // unparseable or zero value gives null.
        return (lastRead.objectForKey(editionId) as? String)?.let {
            StringUtils.longFromString(it, 0L).takeIf { it != 0L }?.let { Date(it) }
        }
    }

    fun updateLastReadDate(editionId: String) {
        // Stores the current time in epoch milliseconds, for example "1700000000000", as a string.
        lastRead = lastRead.apply { setObject(Date().time.toString(), editionId) }
    }

    private fun removeLastReadDate(editionId: String) {
        lastRead = lastRead.apply { removeObjectForKey(editionId) }
    }

    fun download(identifier: String) {
        // The last-read date is only set when absent, so re-downloading an edition does not reset
        // its auto-archive clock.
        if (identifier !in lastRead.allKeys()) {
            updateLastReadDate(identifier)
        }
        downloadedIdentifiers.add(identifier)
        writeToDisk()
        prefetch(identifier)
    }

    fun prefetch(identifier: String) {
        prefetch(identifier, true)
    }

    fun prefetch(identifier: String, isEdition: Boolean = true) {
        // Only skips enqueueing while progress has marked the identifier as downloading; the
        // unique work name with KEEP also stops a second request for the same identifier while one
        // is pending or running.
        val currentlyDownloading = downloadingIdentifiers.contains(identifier)
        if (!currentlyDownloading) {
            val parameters = Data.Builder()
                .putString(FeedAssetsDownload.ID, identifier)
                .putBoolean(FeedAssetsDownload.IS_EDITION, isEdition)
            val workRequest = OneTimeWorkRequestBuilder<FeedAssetsDownload>()
                .setInputData(parameters.build())
                .build()
            // The unique name must match the one in cancelDownload, or cancelling would not reach
            // this request.
            WorkManager.getInstance(App.getContext()).enqueueUniqueWork("BoltDownload-$identifier", ExistingWorkPolicy.KEEP, workRequest)
        }
    }

    fun cancelEditionDownload(identifier: String) {
        App.getLog().i("Cancelling edition download '%s'.", identifier)
        App.getAnalytics().trackEditionDownloadCancelled(identifier)
        cancelDownload(identifier)
    }

    fun cancelDownload(identifier: String) {
        // Dropping the last-read entry also takes the edition out of the set garbage collection
        // checks for auto-archiving.
        removeLastReadDate(identifier)
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("BoltDownload-$identifier")
    }

    fun progress(identifier: String): Pair<Boolean, Double> {
        val downloading = downloadingIdentifiers.contains(identifier)
        val progress = cachedProgress[identifier]
            ?: if (downloading || downloadedIdentifiers.contains(identifier)) {
                // Only progress computed from a known timeline is cached
                App.getTimelineByFeedIdSynchronously(identifier)?.let {
                    runBlocking {
                        // The async is awaited at once, so this only bridges the suspending
                        // assetsFor into the blocking caller; it blocks the calling thread until
                        // the timeline finishes downloadContent.
                        val assets = async { assetsFor(identifier) }.await()
                        if (assets.isNullOrEmpty()) {
                            Pair(0, 1)
                        } else {
                            Pair(assets.fold(0) { sum, element -> sum + (if (cache.isInCache(element)) 1 else 0) }, assets.size)
                        }
                    }.also {
                        cachedProgress[identifier] = it
                    }
                } ?: Pair(0, 1)
            } else {
                Pair(0, 1)
            }
        // The ratio is first over second as a double, so a cached Pair(3, 12) reports 0.25; every
        // fallback uses Pair(0, 1) so the divisor is never zero on those paths.
        return Pair(downloading, progress.run { this.first / this.second.toDouble() })
    }

    internal fun updateProgress(identifier: String, downloading: Boolean, progress: Pair<Int, Int>) {
        cachedProgress.put(identifier, progress)
        if (downloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }
        val bundle = Bundle().apply {
            putString(IdentifierKey, identifier)
            putBoolean(DownloadingKey, downloading)
            putDouble(ProgressKey, progress.run { this.first / this.second.toDouble() })
        }
        AppBroadcastReceiver.sendBroadcast(LocalBroadcastManager.getInstance(App.getContext()), AppBroadcastReceiver.Action.EditionUpdate, bundle)
    }

    suspend fun assetsFor(identifier: String) = suspendCoroutine<List<HttpUrl>?> { continuation ->
        App.getTimelineByFeedId(identifier, object : RunnableWith<FeedTimeline> {
            override fun run(timeline: FeedTimeline?) {
                if (timeline != null) {
                    timeline.downloadContent(Timeout.distantFuture, AssetsDownloadCallback(continuation, timeline))
                } else {
                    continuation.resume(null)
                }
            }
        })
    }

    fun markAllowForGarbageCollection(identifiers: Collection<String>) {
        downloadedIdentifiers.removeAll(identifiers)
        writeToDisk()
    }

    fun undownload(identifier: String) {
        App.getLog().i("Removing edition '%s'.", identifier)
        App.getAnalytics().trackEditionDeleted(identifier)
        cancelDownload(identifier)
        downloadedIdentifiers.remove(identifier)
        writeToDisk()
        updateProgress(identifier, false, Pair(0, 1))
        runGarbageCollection()
    }

    fun undownloadAll() {
        App.getAnalytics().trackDeleteAllEditions()
        // Iterating a synchronized set requires holding its lock; cancelDownload does not touch
        // downloadingIdentifiers, so the loop does not modify the set it walks.
        synchronized(downloadingIdentifiers) {
            downloadingIdentifiers.forEach {
                cancelDownload(it)
            }
        }
        // updateProgress only changes downloadingIdentifiers and cachedProgress, so walking
        // downloadedIdentifiers under its lock is not disturbed.
        synchronized(downloadedIdentifiers) {
            downloadedIdentifiers.forEach {
                updateProgress(it, false, Pair(0, 1))
            }
        }
        // Cleared only after each edition was reported as not downloading, so listeners receive an
        // update for every identifier that was in the set.
        downloadedIdentifiers.clear()
        writeToDisk()
        runGarbageCollection()
    }

    /**
     * The set's lock is held only while copying into the JSON array; the file write happens
     * outside it.
     */
    private fun writeToDisk() {
        JSONArray().also { array ->
            synchronized(downloadedIdentifiers) {
                downloadedIdentifiers.forEach {
                    array.put(it)
                }
            }
            // Written atomically so a crash mid-write leaves the previous list rather than a
            // truncated file that init would fail to parse.
            db.writeAtomically(array.toString().encodeToByteArray())
        }
    }

    fun runGarbageCollection() {
        // Runs on its own thread because it blocks on timeline lookups and disk work.
        val thread = Thread(Runnable {
            // A non-positive period turns auto-archiving off; only editions with a last-read date
            // are candidates.
            if (TimeUtils.isPositive(autoArchivePeriod)) {
                val editions = lastRead.map.keys
                for (identifier in editions) {
                    val date = getLastReadDate(identifier)
                    if (null != date) {
                        if (TimeUtils.hasElapsedAmountSinceInstant(
                                autoArchivePeriod,
                                date.toInstant()
                            )
                        ) {
                            App.getLog().i(
                                "Edition '%s' hasn't been opened for %s; scheduling deletion.",
                                identifier,
                                autoArchivePeriod.toString()
                            )
                            // Each expired edition is cancelled, removed and persisted before the
                            // cache trim below, so its assets are not in the keep set.
                            cancelDownload(identifier)
                            downloadedIdentifiers.remove(identifier)
                            writeToDisk()
                            updateProgress(identifier, false, Pair(0, 1))
                            App.getAnalytics().trackEditionAutoArchived(identifier)
                        }
                    }
                }
            }

            // The downloaded set is copied under its lock so assetsFor can suspend without holding
            // it.
            val set = runBlocking {
                    synchronized(downloadedIdentifiers) { downloadedIdentifiers.toSet() }.let {
                        mutableSetOf<HttpUrl>().apply {
                            addAll(forceKeepList)
                            for (item in it) {
                                // An edition whose timeline cannot be found contributes no assets,
                                // so its files become eligible for removal.
                                val assets = assetsFor(item)
                                if (assets != null)
                                    addAll(assets)
                                else
                                    App.getLog().i("GC will clear not found %s", item)
                            }
                        }
                    }
            }
            App.getLog().i("GC will keep %d downloaded assets", set.size)
            // Trim the cache to 200 MiB, keeping the assets of downloaded editions
            downloader.getCache().reduceCacheSizeByRemovingOldestItems(200L * 1024 * 1024, set)

        }, "Garbage Collection")
        thread.start()
    }
}
