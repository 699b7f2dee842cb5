/*
 * Scans the picked packages on the Default dispatcher, publishes the sorted results, then
 * refreshes sizes and clears busy.
 */
package com.telteren.watchdog

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun runScan(
    pick: Set<String>,
    scanner: SecurityScanner,
    results: MutableState<List<AppAudit>>,
    scope: CoroutineScope,
    sizes: MutableState<Map<String, AppStorage>>,
    busy: MutableState<Boolean>
) {
    val scanned = withContext(Dispatchers.Default) {
        try {
            scanner.scanApps(pick)
        } catch (e: Exception) {
            // Failures yield an empty list, so busy is still cleared.
            emptyList()
        }
    }

    // Highest risk comes first: risks 2, 9, 5 are shown as 9, 5, 2.
    results.value = scanned.sortedByDescending { it.risk }
    refreshSizes(scope, scanner, sizes, pick)
    busy.value = false
}
