/*
 * Renders the scan-results tab: a row of filter chips, one per Check, above a lazy list of flagged
 * apps for the chosen check. ChecksTab reads the simple-wording flag and keeps the chosen check in
 * local state. rowsFor turns the ScanReport into a summary sentence plus CheckRow entries, and
 * countFor supplies the number on each chip. Each entry's fix action calls onRescan so the caller
 * can refresh the report.
 */
package com.telteren.watchdog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Module-wide palette values, visible to other files in this module through internal.
 */
internal val KCard  = Color(0xFF131C2E)
internal val KMuted = Color(0xFF94A3B8)
internal val KGreen = Color(0xFF22C55E)

/** Whether texts use plain wording instead of technical terms. */
val LocalSimple = androidx.compose.runtime.staticCompositionLocalOf { false }

/**
 * Until a report exists, shows only a progress bar; the chips and list appear once the scan result
 * arrives.
 */
@Composable
fun ChecksTab(report: ScanReport?, onRescan: () -> Unit) {
    val context = LocalContext.current
    val simple = LocalSimple.current
    // The chosen check survives recomposition but starts again at SIGNATURES whenever this
    // composable leaves and re-enters composition.
    val selected = remember { mutableStateOf(Check.SIGNATURES) }
    // A null report means the scan has not finished, so this returns early before any chip or row
    // is built.
    if (report == null) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("Scanning…", color = Color.White)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        return
    }

    // Rebuilt on every recomposition, so switching chips or toggling simple wording updates the
    // summary and rows together.
    val (summary, rows) = rowsFor(selected.value, report, simple)

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chip order follows the declaration order of Check. A label gets a count suffix only
            // when the count is positive: three changed signers show as the name plus " (3)",
            // while zero shows the bare name.
            Check.entries.forEach { c ->
                val count = countFor(c, report)
                FilterChip(
                    selected = selected.value == c,
                    onClick = { selected.value = c },
                    label = { Text((if (simple) c.plain else c.tech) + if (count > 0) " ($count)" else "") }
                )
            }
        }

        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The summary always comes first, even when no app is flagged, and the footer always
            // comes last.
            item { SummaryHeader(summary) }
            if (rows.isEmpty()) item { EmptyNotice(simple) }
            items(
                rows.size,
                // Key on the selected check and the package.
                key = { index -> "${selected.value.name}${rows[index].pkg}" }
            ) { i -> ChecksTabItem(rows, context, report, onRescan, selected, simple)(this, i) }
            item { ChecksTabFooter() }
        }
    }
}

/**
 * Chip badge counts. They do not always equal the row count: SIGNATURES counts only changed
 * signers, although rotated ones are listed too, and SMS counts only apps with at least one
 * granted SMS permission.
 */
fun countFor(c: Check, r: ScanReport): Int = when (c) {
    Check.SIGNATURES -> r.certChanged.size
    Check.DEBUG -> r.debugSigners.size
    Check.OVERLAY -> r.apps.count { it.overlay }
    Check.SMS -> r.smsApps.count { it.smsGranted.isNotEmpty() }
    // Severity is an enum, so >= compares declaration order and keeps apps ranked INFO or above.
    Check.LOCATION -> r.locationApps.count { it.locationSeverity >= Severity.INFO }
    Check.ACCESSIBILITY -> r.accessibilityApps.size
    Check.HIDDEN -> r.hiddenApps.size
    Check.SIDELOAD -> r.sideloadedApps.size
}

/**
 * Returns the summary sentence and the rows for one check. Because this when is an expression, it
 * must cover every Check value, so a new Check also needs a branch here and in countFor.
 */
private fun rowsFor(check: Check, r: ScanReport, simple: Boolean): Pair<String, List<CheckRow>> =
    when (check) {
        Check.SIGNATURES -> {
            val summary = if (simple) "Watchdog remembers each app's ID badge (who made it). If it changes, the app may have been swapped for a fake copy. Official renewals are fine." else "Each app's signer SHA-256s, v3 lineage, version and installer are recorded. A different signer is flagged; official v3 key rotation is accepted. ${r.certRotated.size} rotated, ${r.certChanged.size} changed."
            // Changed signers are listed before rotated ones. A CHANGED baseline yields HIGH
            // severity; any other baseline is treated as an accepted rotation with OK.
            val rows = (r.certChanged + r.certRotated).map { s ->
                CheckRow(s.label, s.packageName,
                    if (s.baseline == Baseline.CHANGED) {
                        if (simple) "ID badge changed" else "Signer CHANGED"
                    } else {
                        if (simple) "Renewed officially" else "Rotated (v3 lineage)"
                    },
                    s.reasons(simple),
                    if (s.baseline == Baseline.CHANGED) Severity.HIGH else Severity.OK,
                    Fix.APP_DETAILS, "App info")
            }
            summary to rows
        }
        Check.DEBUG -> {
            val summary = if (simple) "Test versions are unfinished copies. Real store apps are never like this." else "Apps signed with CN=Android Debug or an AOSP test key, or built with FLAG_DEBUGGABLE. System apps here point to a device build issue."
            // System apps get SYSTEM_UPDATE with an "Update" button, since only a device update
            // can replace them; user apps go to app details.
            val rows = r.debugSigners.map { s ->
                CheckRow(s.label, s.packageName,
                    if (s.system) {
                        if (simple) "Built-in app (phone software problem)" else "System app: device build issue"
                    } else {
                        if (simple) "Test version" else "User app"
                    },
                    s.reasons(simple),
                    s.debugSeverity, if (s.system) Fix.SYSTEM_UPDATE else Fix.APP_DETAILS,
                    if (s.system) "Update" else "Fix")
            }
            summary to rows
        }
        Check.OVERLAY -> {
            val summary = if (simple) "These apps asked to draw on top of other apps. Bad apps use this to show fake login screens. Tap Fix to turn it off." else "Apps requesting SYSTEM_ALERT_WINDOW, with the AppOps granted state. Fix opens Display over other apps for that app."
            // The headline separates granted from merely requested overlay access. listOfNotNull
            // drops absent notes, so an app that is neither sideloaded nor an accessibility
            // service has no detail lines.
            val rows = r.overlayApps.map {
                CheckRow(it.label, it.packageName,
                    if (it.overlay) if (simple) "Allowed to draw on top" else "Granted" else if (simple) "Asked, not allowed" else "Requested, not granted",
                    listOfNotNull(if (it.sideloaded) it.sourceText(simple) else null, if (it.accessibility) if (simple) "Also controls your screen" else "Also has accessibility" else null),
                    it.overlaySeverity, Fix.OVERLAY, "Fix")
            }
            summary to rows
        }
        Check.SMS -> {
            val summary = if (simple) "Apps (other than your texting app) that asked to read or send texts. Texts include login codes." else "Non-default apps requesting READ_SMS, SEND_SMS, RECEIVE_SMS, RECEIVE_MMS or RECEIVE_WAP_PUSH. Granted + sideloaded is high risk."
            // Granted permissions are joined with ", ", so an app holding READ_SMS and SEND_SMS
            // reads "Granted: READ_SMS, SEND_SMS" in technical wording.
            val rows = r.smsApps.map {
                CheckRow(it.label, it.packageName,
                    if (it.smsGranted.isNotEmpty()) if (simple) "Allowed" else "Granted: ${it.smsGranted.joinToString()}" else if (simple) "Asked, not allowed" else "Requested only",
                    it.smsReasons(simple) + listOfNotNull(if (it.sideloaded) it.sourceText(simple) else null),
                    it.smsSeverity, Fix.APP_PERMISSIONS, "Fix")
            }
            summary to rows
        }
        Check.LOCATION -> {
            val summary = if (simple) "Apps that can see where you are. Most apps only need it while you use them, if at all." else "Apps granted ACCESS_FINE_LOCATION or ACCESS_BACKGROUND_LOCATION. Maps, navigation, weather, ride, delivery, camera and fitness apps are expected; background access is always at least medium."
            // The headline combines access type with an expected-use suffix: a background,
            // expected app reads "Background + precise · expected", and a foreground, unexpected
            // app reads "Precise (foreground)".
            val rows = r.locationApps.map {
                CheckRow(it.label, it.packageName,
                    (if (it.backgroundLocation) if (simple) "All the time" else "Background + precise" else if (simple) "Exact location, while open" else "Precise (foreground)") + (if (it.locationExpected) if (simple) " · makes sense for this app" else " · expected" else ""),
                    listOfNotNull(it.locationReason(simple), if (it.sideloaded) it.sourceText(simple) else null),
                    it.locationSeverity, Fix.APP_PERMISSIONS, "Fix")
            }
            summary to rows
        }
        Check.ACCESSIBILITY -> {
            val summary = if (simple) "These apps can see everything on your screen and tap for you. Only keep ones you set up on purpose." else "Enabled accessibility services (Settings.Secure + AccessibilityManager). Fix opens Accessibility settings."
            val rows = r.accessibilityApps.map {
                // Every entry here is an enabled service, so all rows share the same headline and
                // only the source note varies.
                CheckRow(it.label, it.packageName, if (simple) "Turned on" else "Enabled", listOfNotNull(if (it.sideloaded) it.sourceText(simple) else null), it.accessibilitySeverity, Fix.ACCESSIBILITY, "Fix")
            }
            summary to rows
        }
        Check.HIDDEN -> {
            val summary = if (simple) "Apps you installed that have no icon on your home screen. Spy apps hide like this." else "User apps with no enabled MAIN/LAUNCHER activity (system and updated system apps excluded)."
            // Sorted by severity ordinal, highest first. Reasons that mention an icon or launcher,
            // in any case, are dropped because the headline already states that, and at most four
            // remain.
            val rows = r.hiddenApps.sortedByDescending { it.hiddenSeverity.ordinal }.map {
                CheckRow(
                    it.label, it.packageName,
                    if (simple) "No home-screen icon" else "No launcher activity",
                    it.reasons(simple)
                        .filter { reason -> !reason.contains("icon", ignoreCase = true) && !reason.contains("launcher", ignoreCase = true) }
                        .take(4),
                    it.hiddenSeverity, Fix.APP_DETAILS, "App info"
                )
            }
            summary to rows
        }
        Check.SIDELOAD -> {
            val summary = if (simple) "Apps that didn't come from an app store (Play, Galaxy, Amazon, AppGallery, Xiaomi). Keep only ones you installed on purpose." else "Installer from getInstallSourceInfo (installing/initiating package). Recognized stores: Play, Galaxy Store, Amazon, AppGallery, Xiaomi. Package installer (APK) counts as a sideload."
            val rows = r.sideloadedApps.map {
                // The source text is the headline, so it is filtered out of the details, which are
                // capped at four. Risk 6 or more gives WARN, so risk 6 is WARN and risk 5 is INFO.
                CheckRow(
                    it.label, it.packageName, it.sourceText(simple),
                    it.reasons(simple).filter { reason -> reason != it.sourceText(simple) }.take(4),
                    if (it.risk >= 6) Severity.WARN else Severity.INFO,
                    Fix.APP_DETAILS, "App info"
                )
            }
            summary to rows
        }
    }

/** The check's explanation above its rows. */
@Composable
fun SummaryHeader(summary: String) = Text(summary, color = KMuted, fontSize = 13.sp)

@Composable
fun EmptyNotice(simple: Boolean) = Text(
    if (simple) "Nothing found here. 👍" else "No app flagged for this check. 👍",
    color = KGreen, modifier = Modifier.padding(vertical = 12.dp))

@Composable
fun ChecksTabFooter() = Text("Fix opens the right settings screen. Come back and rescan to see the change.",
    color = KMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 8.dp))
