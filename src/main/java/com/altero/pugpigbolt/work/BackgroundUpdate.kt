/*
 * Runs a coroutine worker that first cancels earlier tagged download work, then marks downloaded
 * editions that no storefront tab still lists as collectable, then builds one sequential
 * WorkManager chain. The chain downloads assets for viewed feeds and the first timeline tab's
 * newest feed, then for each downloaded edition, then saved assets, and ends with a ReportWorker
 * that logs completion. Every request carries BACKGROUND_UPDATE_TAG, which the cancel step at the
 * start relies on. The worker succeeds once the chain is enqueued, not when the downloads finish.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.FeedReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

class BackgroundUpdate(override val context: Context, workerParams: WorkerParameters) : BoltCoroutineWorker(context, workerParams) {

  /**
   * Built once per worker instance, and its retries back off linearly from 10 seconds.
   */
  private val savedAssetsDownloadWorkRequest = OneTimeWorkRequest.Builder(SavedAssetsDownload::class.java)
    .addTag(BACKGROUND_UPDATE_TAG)
    .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
    .build()

  /**
   * Passes LOG_TAG as input so the final report log names this worker.
   */
  private val reportWorkRequest = OneTimeWorkRequest.Builder(ReportWorker::class.java)
    .addTag(BACKGROUND_UPDATE_TAG)
    .setInputData(workDataOf(ReportWorker.TAG to LOG_TAG))
    .build()

  /**
   * isEdition picks the log wording and is forwarded to FeedAssetsDownload, while IS_BACKGROUND is
   * always true for these requests.
   */
  private fun feedAssetsDownloadWorkRequest(identifier: String, isEdition: Boolean): OneTimeWorkRequest {
    App.getLog().v("$LOG_TAG scheduled feed ${if (isEdition) "edition" else "timeline"} '$identifier'.")
    return OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
      .addTag(BACKGROUND_UPDATE_TAG)
      .setInputData(
        workDataOf(
          FeedAssetsDownload.ID to identifier,
          FeedAssetsDownload.IS_BACKGROUND to true,
          FeedAssetsDownload.IS_EDITION to isEdition
        )
      )
      .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
      .build()
  }

  override suspend fun doWork(): Result = coroutineScope {
    App.getLog().d("$LOG_TAG scheduling in progress.")

    // Cancelling by tag first clears any chain from an earlier run, so it does not keep running
    // beside the new one.
    WorkManager.getInstance(context).cancelAllWorkByTag(BACKGROUND_UPDATE_TAG)

    val requests = mutableListOf<OneTimeWorkRequest>()
    val catalogFeed = App.getCatalogFeed()

    // Mark downloaded editions that no storefront tab lists any more as garbage-collectable
    run {
      val allowedEditions = mutableSetOf<String>()

      for (tab in App.getConfig().tabs.filter { it.type == BoltConfig.TabType.storefront }) {
        val feeds = catalogFeed.getFilteredAuthorisedOrderedFeedsForGroup(tab.name)
        allowedEditions.addAll(feeds.map { it.identifier })
      }

      App.getLog().d("Checking for unreachable editions: %s", App.getEditionLibrary().downloadedIdentifiers)
      App.getLog().d("Allowed editions: %s", allowedEditions)

      // Set difference: downloaded {A, B, C} minus allowed {B} leaves {A, C}.
      val unreachableEditions = App.getEditionLibrary().downloadedIdentifiers - allowedEditions

      if (unreachableEditions.isNotEmpty()) {
        App.getEditionLibrary().markAllowForGarbageCollection(unreachableEditions)
        App.getLog().d("Marking unreachable editions as GC-able: %s", unreachableEditions)
      }
    }

    // A set, so a feed that is both viewed and the latest timeline feed gets only one request.
    val feedIds = mutableSetOf<String>()

    // Add viewed feeds.

    feedIds.addAll(FeedReference.getViewedFeedIds())

    // Add latest timeline feed.

    App.getConfig().tabs.asSequence()
      .filter { it.type == BoltConfig.TabType.timeline }
      .firstOrNull()
      ?.let { tab ->
        val feeds = catalogFeed.getFilteredAuthorisedOrderedFeedsForGroup(tab.name)
        // Index 0 of the ordered list is taken as the latest feed.
        if (feeds.isNotEmpty()) feedIds.add(feeds[0].identifier)
      }

    // Download feed assets for viewed and timeline feeds.

    if (feedIds.isNotEmpty()) {
      feedIds.forEach { id -> requests.add(feedAssetsDownloadWorkRequest(id, false)) }
    }

    // Download feed assets for editions.

    synchronized(App.getEditionLibrary().downloadedIdentifiers) {
      // The copy is made while holding the set's lock, so the loop below works on a snapshot
      // rather than the live set.
      App.getEditionLibrary().downloadedIdentifiers.toMutableSet()
    }.let { editionIdentifiers ->
      if (editionIdentifiers.isNotEmpty()) {
        editionIdentifiers.forEach { id -> requests.add(feedAssetsDownloadWorkRequest(id, true)) }
      }
    }

    // This is logged only when feed requests exist, but the saved-assets and report requests below
    // are always added.
    if (requests.isNotEmpty()) {
      App.getLog().d("$LOG_TAG scheduled feed assets.")
    }

    // Download saved assets.

    App.getLog().d("$LOG_TAG scheduled saved assets.")
    requests.add(savedAssetsDownloadWorkRequest)
    requests.add(reportWorkRequest)

    // Submit work requests.

    var chain: WorkContinuation? = null

    requests.forEach {
      // The first request starts the chain and each later one is appended with then, so the
      // requests run one after another in list order.
      chain = chain?.then(it) ?: WorkManager.getInstance(context).beginWith(it)
    }

    // The chain is never null here, because the list always holds at least the two requests added
    // above.
    chain?.enqueue()

    App.getLog().d("$LOG_TAG completed scheduling.")
    Result.success()
  }

  /**
   * Posts a log message once all the work requests chained off the main BackgroundUpdate worker complete.
   */

  class ReportWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    companion object {
      const val TAG = "identifier"
    }

    /**
     * Throws at construction if the input lacks the TAG key, which reportWorkRequest always
     * supplies.
     */
    val tag = workerParams.inputData.getString(TAG)!!

    override fun doWork(): Result {
      App.getLog().v("$tag completed all downloads.")
      return Result.success()
    }
  }

  companion object {
    const val BACKGROUND_UPDATE_TAG = "com.altero.pugpigbolt.work.BackgroundUpdate.BACKGROUND_UPDATE_TAG"
  }

}
