/*
 * Draws one header row for a lazy list stating how many app audits the results hold.
 */
package com.telteren.watchdog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class ScanSummaryItem(private val results: List<AppAudit>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The count is results.size, so three audits give "Scan of 3 selected app(s)", and the
        // item scope goes unused.
        Text(
            text = "Scan of ${results.size} selected app(s)",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
