/*
 * Shows a muted one-line notice that the certificate store could not be read, quoting the error
 * held in the report's ca result.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CertsTabUnavailableNote(
    private val report: ScanReport
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text("Certificate store unavailable (${report.ca.error}).", color=CMuted)
    }
}
