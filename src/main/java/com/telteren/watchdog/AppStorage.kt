/*
 * Holds an app's byte split and formats byte counts as readable text.
 */
package com.telteren.watchdog

import java.util.Locale

/**
 * Per-app storage split in bytes: app code, data and cache.
 */
data class AppStorage(val app: Long, val data: Long, val cache: Long) {

    /**
     * Example: 1610612736 bytes prints 1.5 GB, while 1073741823 prints 1024.0 MB.
     */
    companion object {
        /** Formats a byte count as GB at 1 GiB and above, otherwise as MB. */
        fun mb(b: Long): String =
            if (b >= 1L shl 30) String.format(Locale.US, "%.1f GB", b / (1L shl 30).toDouble())
            else String.format(Locale.US, "%.1f MB", b / (1L shl 20).toDouble())
    }
}
