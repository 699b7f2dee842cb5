/*
 * Renders a lazy-list card that steps the user through a shared queue of CleanItem entries, one
 * head item at a time. The queue, total and waiting flag are caller-owned snapshot state, so each
 * button's change recomposes the card; Open next and Skip both hand off to openNext.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class CertsTabItemContent(
    private val queue: SnapshotStateList<CleanItem>,
    private val total: MutableIntState,
    private val ctx: Context,
    private val waiting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val step = queue.size
        // The position comes from how many items remain, taking total as the starting queue size:
        // a total of 5 with 3 items left gives step 3.
        val n = total.intValue - step + 1
        Column(Modifier.fillMaxWidth().background(CBlue, RoundedCornerShape(12.dp)).padding(12.dp), Arrangement.Top, Alignment.Start) {
            // This needs a non-empty queue, since first() throws on an empty list.
            Text("Step $n of ${total.intValue}: ${queue.first().title}",
                color=Color.White, fontWeight=FontWeight.SemiBold)
            Text(queue.first().hint, color=Color(0xFFBFDBFE), fontSize=12.sp)
            Row(verticalAlignment=Alignment.Top, horizontalArrangement=Arrangement.Start) {
                TextButton(onClick={ openNext(queue, ctx, waiting) }) { Text("Open next", color=COrange) }
                // Skip drops the head item, then opens the new head, or clears the waiting flag
                // when no items remain.
                TextButton(onClick={
                    queue.removeAt(0)
                    if (queue.isNotEmpty()) openNext(queue, ctx, waiting) else waiting.value = false
                }) { Text("Skip", color=Color.White) }
                // Cancel discards every remaining item and clears the waiting flag, but leaves
                // total unchanged.
                TextButton(onClick={ queue.clear(); waiting.value = false }) { Text("Cancel", color=COrange) }
            }
        }
    }
}
