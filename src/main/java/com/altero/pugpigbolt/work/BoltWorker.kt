package com.altero.pugpigbolt.work

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppUtils
import java.util.concurrent.TimeUnit

class BoltWorker {

  companion object {

    /**
     * Starts the periodic background edition update, keeping an already scheduled one.
     */
    @JvmStatic
    fun startBackgroundUpdate() = runBackgroundUpdate()

    /**
     * Force background update. This replaces an existing background update task with a new one.
     */
    @JvmStatic
    fun forceBackgroundUpdate() = runBackgroundUpdate(ExistingPeriodicWorkPolicy.REPLACE)

    @JvmStatic
    fun runBackgroundUpdate(workPolicy: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
      // Updates run only on an unmetered network and when the battery is not low.
      Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresBatteryNotLow(true)
        .build()
        .run {
          // Debug builds update every 15 minutes, other builds every 6 hours.
          val repeatInterval = if (AppUtils.isDebugMode()) 15L else 6L
          // Fifteen minutes is the shortest period that WorkManager accepts for periodic work.
          val repeatIntervalTimeUnit = if (AppUtils.isDebugMode()) TimeUnit.MINUTES else TimeUnit.HOURS
          val request = PeriodicWorkRequestBuilder<BackgroundUpdate>(repeatInterval, repeatIntervalTimeUnit)
            .setConstraints(this)
            .build()
          // Using a fixed unique name keeps a single periodic update. KEEP leaves an existing
          // schedule in place, and REPLACE swaps it for this request.
          WorkManager
            .getInstance(App.getContext())
            .enqueueUniquePeriodicWork("background_edition_update", workPolicy, request)
        }
    }

  }

}
