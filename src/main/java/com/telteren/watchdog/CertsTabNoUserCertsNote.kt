/*
 * Shows a green badge saying there are no user-installed CA certificates, quoting the built-in
 * system CA count from the scan report.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CertsTabNoUserCertsNote(
    private val report: ScanReport
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Badge("✓ No user-installed CA certificates. Only the ${report.ca.systemCount} built-in system CAs are trusted.", CGreen)
    }
}
