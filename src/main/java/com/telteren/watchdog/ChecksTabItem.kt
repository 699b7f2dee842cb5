/*
 * Draws one check result as a rounded card: a severity-colored bar, then the title, state, bullet
 * lines, package name and a row of action buttons. The class holds the row list, the context, the
 * scan report, the selected check and the rescan callback, and it is invoked with an item scope
 * and an index. The open and details buttons always appear. The rescan button appears only when
 * the signatures check is selected and the report lists a certificate change for this row's
 * package.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChecksTabItem(
    private val items: List<CheckRow>,
    private val ctx: Context,
    private val report: ScanReport,
    private val onRescan: () -> Unit,
    private val check: MutableState<Check>,
    private val simple: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index makes List.get throw.
        val r = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(KCard, RoundedCornerShape(12.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This 4×40 dp strip takes the same r.sev.color() as the state text, so the two always
            // match.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(40.dp)
                    .background(
                        r.sev.color(),
                        RoundedCornerShape(2.dp),
                    ),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the bar and the spacer.
            Column(Modifier.weight(1f)) {
                Text(r.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                Text(r.state, color = r.sev.color(), fontSize = 12.sp)
                // Each entry adds one bulleted Text, and an empty list adds nothing.
                r.lines.forEach { line ->
                    Text("• $line", color = KMuted, fontSize = 12.sp)
                }
                Text(r.pkg, color = KMuted, fontSize = 11.sp)
                Row(Modifier) {
                    TextButton(onClick = { ctx.openCheck(r) }) { Text(r.openCheckLabel()) }
                    // Reading check.value here means a change of the selected check recomposes the
                    // row. The button needs an exact packageName match with r.pkg.
                    if (check.value == Check.SIGNATURES && report.certChanged.any { it.packageName == r.pkg }) {
                        TextButton(onClick = { ctx.rescanCheck(r, onRescan) }) {
                            Text(rescanLabel(simple))
                        }
                    }
                    TextButton(onClick = { ctx.detailsCheck(r) }) { Text(detailsCheckLabel()) }
                }
            }
        }
    }
}

/** Opens the row's fix screen for its package. */
internal fun Context.openCheck(row: CheckRow) = openFix(row.fix, row.pkg)

internal fun CheckRow.openCheckLabel(): String = fixLabel

/** Trusts the changed key of the row's package, then rescans. */
internal fun Context.rescanCheck(row: CheckRow, onRescan: () -> Unit) {
    CertAuditor(this).trust(row.pkg)
    onRescan()
}

internal fun rescanLabel(simple: Boolean): String = if (simple) "I expected this" else "Trust new key"

/** Opens the App-info page of the row's package. */
internal fun Context.detailsCheck(row: CheckRow) = appSettings(row.pkg)

internal fun detailsCheckLabel(): String = "Details"
