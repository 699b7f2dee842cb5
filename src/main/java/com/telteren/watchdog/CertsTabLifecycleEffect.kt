/*
 * Wraps certsTabLifecycleEffect in a function object typed (DisposableEffectScope) -> Any?,
 * holding the lifecycle, cleaning queue, rescan callback, waiting flag and context, so the effect
 * can go wherever a lambda is expected.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle

class CertsTabLifecycleEffect(
    val lifecycle: Lifecycle,
    val queue: SnapshotStateList<CleanItem>,
    val onRescan: () -> Unit,
    val waiting: MutableState<Boolean>,
    val ctx: Context,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any? =
        certsTabLifecycleEffect(lifecycle, queue, onRescan, waiting, ctx, scope)
}
