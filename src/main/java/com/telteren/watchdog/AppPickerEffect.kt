/*
 * Bundles the state and services a Compose disposable effect needs into a callable object that can
 * be passed as the effect body. Each call forwards every stored field, plus the
 * DisposableEffectScope that Compose supplies, to appPickerEffect and returns its result.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope

private class AppPickerEffect(
    private val lifecycle: Lifecycle,
    private val scanner: SecurityScanner,
    private val apps: SnapshotStateList<AppAudit>,
    private val selected: SnapshotStateList<String>,
    private val results: MutableState<List<AppAudit>>,
    private val sizes: MutableState<Map<String, AppStorage>>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pick: MutableState<Set<String>>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing is cached between calls, so every invocation runs appPickerEffect afresh.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        appPickerEffect(lifecycle, scanner, apps, selected, results, sizes, context, busy, scope, pick, effectScope)
}
