/*
 * Draws one selectable row of a lazy list for the app at a given index. Tapping the row or its
 * checkbox adds or removes that app's package name in a selection list shared with the caller. The
 * selection list and the storage-size map are Compose snapshot state, so a change to either one
 * redraws the row.
 */
package com.telteren.watchdog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Linha selecionável da lista de apps
class SelectableAppRow(
    private val items: List<AppAudit>,
    private val selected: SnapshotStateList<String>,
    private val sizes: MutableState<Map<String, AppStorage>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val a = items[index]
        // Reading the snapshot list here makes the row redraw whenever the selection changes, so
        // the value captured by the handlers below stays current.
        val isSel = a.packageName in selected
        Row(Modifier.fillMaxWidth()
            .background(PCard, RoundedCornerShape(12.dp))
            .clickable {
                if (isSel) selected.remove(a.packageName)
                else selected.add(a.packageName)
            }
            .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Uses the new checked value rather than flipping isSel, so the result matches the
            // checkbox state.
            Checkbox(checked = isSel, onCheckedChange = {
                if (it) selected.add(a.packageName) else selected.remove(a.packageName)
            })
            Box(Modifier.size(8.dp).background(a.severity.color(), CircleShape))
            Spacer(Modifier.width(8.dp))
            // The weight makes this column take the leftover width, which pushes the size text to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(a.label, color = Color.White, fontSize = 14.sp)
                Text(a.packageName, color = PMuted, fontSize = 11.sp)
            }
            // Nothing is shown until sizes has an entry for this package, and replacing the map
            // redraws the row.
            sizes.value[a.packageName]?.let {
                Text(AppStorage.mb(it.cache), color = PMuted, fontSize = 11.sp)
            }
        }
    }
}
