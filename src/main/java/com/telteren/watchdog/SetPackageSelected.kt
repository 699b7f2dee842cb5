/*
 * Sets an app's selection to the given Boolean, adding its package name when true and removing it
 * when false.
 */
package com.telteren.watchdog

import androidx.compose.runtime.snapshots.SnapshotStateList

private class SetPackageSelected(
    private val selected: SnapshotStateList<String>,
    private val app: AppAudit
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) selected.add(app.packageName) else selected.remove(app.packageName)
    }
}
