/*
 * Flips one app's selection: when on is true its package name is removed from selected, otherwise
 * it is added.
 */
package com.telteren.watchdog

import androidx.compose.runtime.snapshots.SnapshotStateList

private class TogglePackageAction(
    private val on: Boolean,
    private val selected: SnapshotStateList<String>,
    private val app: AppAudit
) : () -> Unit {
    override fun invoke() {
        if (on) selected.remove(app.packageName) else selected.add(app.packageName)
    }
}
