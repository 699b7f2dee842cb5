/*
 * Renders one lazy-list item holding three filter chips that all read and write a single shared
 * integer state, so a tap on any chip updates every reader of that state.
 */
package com.telteren.watchdog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * The filter is expected to hold 0, 1 or 2; any other value leaves every chip unselected.
 */
private class CertsFilterRow(
    private val filter: MutableIntState,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is selected only when the state equals its own index, and a click writes that
            // index, so exactly one chip stays selected.
            FilterChip(
                selected = filter.intValue == 0,
                onClick = { filter.intValue = 0 },
                label = { Text("Alerts") },
            )
            FilterChip(
                selected = filter.intValue == 1,
                onClick = { filter.intValue = 1 },
                label = { Text("All") },
            )
            FilterChip(
                selected = filter.intValue == 2,
                onClick = { filter.intValue = 2 },
                label = { Text("System") },
            )
        }
    }
}
