/*
 * Draws the result card for the app at a given index, with that app's storage entry or null if
 * sizes has no entry for it yet.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Linha da lista de resultados
class AppResultRow(
    private val items: List<AppAudit>,
    private val sizes: MutableState<Map<String, AppStorage>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val a = items[index]
        ResultCard(a, sizes.value[a.packageName])
    }
}
