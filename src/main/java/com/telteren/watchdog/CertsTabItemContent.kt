/*
 * Draws the certificate summary card: CA counts, signer verification, key changes and non-system
 * debug builds, followed by clean-all and rescan buttons. Clean-all fills the shared queue with
 * every item, stores its size in total, then calls openNext with the waiting flag to start working
 * through the queue. Rescan goes to onRescan.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Summary card with the clean-all and rescan actions
@Composable
fun LazyItemScope.CertsSummaryCard(
    report: ScanReport,
    items: List<CleanItem>,
    queue: SnapshotStateList<CleanItem>,
    ctx: Context,
    onRescan: () -> Unit,
    scanning: Boolean,
    total: MutableIntState,
    waiting: MutableState<Boolean>,
) {
    Spacer(Modifier.height(8.dp))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CCard, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Certificates", color = Color.White, fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            "${report.ca.userCas.size} user CA · ${report.ca.systemCount} system CA · " +
                "${report.signers.size} apps verified by signing key",
            color = CMuted, fontSize = 13.sp,
        )
        // Only signers whose verified flag is set are counted; with 12 signers and 9 verified, the
        // line shows "9 Verified".
        val verified = report.signers.count { it.verified }
        val changed = report.certChanged.size
        // Debug signers flagged as system are left out, so only non-system apps count as
        // debug/test builds.
        val debugOnly = report.debugSigners.count { !it.system }
        Text(
            "$verified Verified · $changed key changes · $debugOnly debug/test builds",
            color = CMuted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only when there are items and no earlier batch is still queued; with 3 items
            // and 1 queued entry, the button stays disabled.
            val cleanEnabled = items.isNotEmpty() && queue.isEmpty()
            val cleanColors = ButtonDefaults.buttonColors(containerColor = CGreen)
            // Keyed on items and ctx, so a new list or context rebuilds the lambda; queue, total
            // and waiting are captured but are not keys.
            val onCleanAll: () -> Unit = remember(items, ctx) {
                {
                    // Clearing first leaves the queue holding exactly the current items. Total is
                    // set after addAll, so it equals the batch size, e.g. 5.
                    queue.clear()
                    queue.addAll(items)
                    total.intValue = queue.size
                    openNext(queue, ctx, waiting)
                }
            }

            Button(
                onClick = onCleanAll,
                enabled = cleanEnabled,
                colors = cleanColors,
            ) {
                Text("Clean (${items.size})")
            }
            OutlinedButton(onClick = onRescan, enabled = !scanning) {
                Text(if (scanning) "Scanning…" else "Rescan")
            }
        }
    }
}

/*
 * Renders a lazy-list card that steps the user through a shared queue of CleanItem entries, one
 * head item at a time. The queue, total and waiting flag are caller-owned snapshot state, so each
 * button's change recomposes the card; Open next and Skip both hand off to openNext.
 */
private class CertsTabItemContent(
    private val queue: SnapshotStateList<CleanItem>,
    private val total: MutableIntState,
    private val ctx: Context,
    private val waiting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val remaining = queue.size
        // The position comes from how many items remain, taking total as the starting queue size:
        // a total of 5 with 3 items left gives step 3.
        val step = total.intValue - remaining + 1
        Column(Modifier.fillMaxWidth().background(CBlue, RoundedCornerShape(12.dp)).padding(12.dp), Arrangement.Top, Alignment.Start) {
            // This needs a non-empty queue, since first() throws on an empty list.
            Text("Step $step of ${total.intValue}: ${queue.first().title}",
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
