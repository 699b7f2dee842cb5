/*
 * Draws the finding at a list index as a FindingCard and passes the whole scan report with it.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class FindingItem(private val items: List<Finding>, private val report: ScanReport) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FindingCard(items[index], report)
    }
}
