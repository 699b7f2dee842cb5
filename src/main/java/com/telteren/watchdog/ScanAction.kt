/*
 * Wraps a no-argument callback that starts a scan: invoking it passes the selected list, coroutine
 * scope, pick set, scanner, size map and busy flag to startScan.
 */
package com.telteren.watchdog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

private class ScanAction(
    private val selected: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val pick: MutableState<Set<String>>,
    private val scanner: SecurityScanner,
    private val sizes: MutableState<Map<String, AppStorage>>,
    private val busy: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        startScan(selected, scope, pick, scanner, sizes, busy)
    }
}
