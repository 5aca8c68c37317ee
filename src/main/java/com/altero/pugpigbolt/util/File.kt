/*
 * Adds File helpers: a last-use time in epoch milliseconds, taken as the later of the modification
 * and access times on API 26 and up, and an all-or-nothing write through AtomicFile.
 */
package com.altero.pugpigbolt.util

import android.os.Build
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

val File.lastAccessed: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
        Files.readAttributes(toPath(), BasicFileAttributes::class.java)
                .run { maxOf(lastModifiedTime().toMillis(), lastAccessTime().toMillis()) }
    } catch (e: IOException) {
        // An unreadable file reports 0, the earliest possible time.
        0
    } else lastModified() // Access times are not read below API 26, so the modification time is used

fun File.writeAtomically(bytes: ByteArray) {
    AtomicFile(this).run {
        startWrite().run {
            try {
                write(bytes)
                finishWrite(this)
            } catch (e: IOException) {
                // Discards the partial write and rethrows, so the previous contents stay in place.
                failWrite(this)
                throw e
            }
        }
    }
}
