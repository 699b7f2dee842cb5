/*
 * Renders the CaCert at a list index as a CaCard, serving as a lazy-list item body.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CaCertItem(
    private val items: List<CaCert>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        CaCard(items[index])
    }
}
