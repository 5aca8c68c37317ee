package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Base of the app's coroutine workers. Subclasses override [context] with their constructor's
 * context; [LOG_TAG] names the worker class and is set before any subclass property.
 */
abstract class BoltCoroutineWorker(open val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * javaClass is the runtime class, so each subclass gets its own name here, e.g.
     * SavedAssetsDownload.
     */
    val LOG_TAG: String = javaClass.simpleName
}
