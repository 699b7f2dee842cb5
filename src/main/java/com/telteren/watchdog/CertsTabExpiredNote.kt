/*
 * Shows a small muted note with the number of expired built-in system CAs from the scan report,
 * presenting them as normal rather than as a problem.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class CertsTabExpiredNote(
    private val report: ScanReport
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("${report.ca.systemExpired} built-in system CA(s) have expired. That's normal; Android ignores expired roots.", color=CMuted, fontSize=12.sp)
    }
}
