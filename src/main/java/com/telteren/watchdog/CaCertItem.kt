/*
 * Renders the CaCert at a list index as a CaCard, serving as a lazy-list item body.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CaCertItem(
    private val items: List<CaCert>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val cert = items[index]
        CaCard(cert)
    }
}
