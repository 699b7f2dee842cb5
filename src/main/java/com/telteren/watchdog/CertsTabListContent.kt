/*
 * Bundles every argument certsTabListContent needs and forwards them with the LazyListScope it is
 * invoked with, so a lazy list's content block can be given as this object.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class CertsTabListContent(
    val queue: SnapshotStateList<CleanItem>,
    val report: ScanReport,
    val items: List<CleanItem>,
    val otherItems: List<*>,
    val ctx: Context,
    val onRescan: () -> Unit,
    val scanning: Boolean,
    val total: MutableIntState,
    val waiting: MutableState<Boolean>,
    val counter: MutableIntState,
) : (LazyListScope) -> Any? {
    /**
     * The argument order must match certsTabListContent's parameters. The queue and state holders
     * are passed as the same references, so changes made inside are seen by the caller.
     */
    override fun invoke(scope: LazyListScope): Any? =
        certsTabListContent(
            queue, report, items, otherItems, ctx, onRescan, scanning, total, waiting, counter, scope,
        )
}
