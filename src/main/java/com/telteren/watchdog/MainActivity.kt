/*
 * Builds the app's main Compose screen: a tabbed security dashboard, the finding cards, a privacy
 * pledge card and a chat panel for the Watchdog bot, plus Context helpers that open system
 * uninstall, app-info and storage pages. WatchdogScreen owns the shared state (the latest
 * ScanReport, the scanning flag, the selected tab, Simple Mode and the chat list) and passes it
 * down to each tab with callbacks that write back into it. Every scan goes through runScan, which
 * scans off the main thread, raises certificate alerts, saves a summary to SharedPreferences and
 * only then publishes the report. A scan starts once automatically when the screen first appears,
 * and again whenever a tab or the bot asks for one. Simple Mode reaches the finding cards through
 * a CompositionLocal rather than through parameters.
 */
package com.telteren.watchdog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared dark palette for the screen; Severity.color() and the dashboard's verdict colours both
 * draw from these values, so changing one here recolours both.
 */
private val Bg = Color(0xFF0B1220)
internal val Card = Color(0xFF131C2E)
private val Green = Color(0xFF22C55E)
private val Amber = Color(0xFFF59E0B)
private val Red = Color(0xFFEF4444)
private val Muted = Color(0xFF94A3B8)

/** What's-New items shown once after an update. */
val WHATS_NEW_41 = listOf(
    "App ID badge (signing key) monitoring: alerts if an app is swapped for a copy signed by someone else; official key renewals are accepted",
    "Test-version (debug) app detection",
    "Draw-on-top (overlay) apps, with a Fix button for each",
    "Apps that can read your texts but aren't your texting app",
    "Location tracking check: apps that track you when they don't need to",
    "Stronger hidden-app and outside-app-store checks",
    "Screen-control (accessibility) audit",
    "Simple Mode: plain words instead of tech terms"
)

/**
 * Maps each severity to a palette colour, used for the coloured bar on each finding card; the
 * `when` has no else branch, so a new Severity constant will not compile until it gets a colour
 * here.
 */
fun Severity.color(): Color = when (this) {
    Severity.HIGH -> Red
    Severity.WARN -> Amber
    Severity.INFO -> Muted
    Severity.OK -> Green
}

/** Open the uninstall dialog for one app. */
fun Context.uninstall(pkg: String) {
    // ACTION_DELETE with a package: URI makes the system show its own uninstall confirmation, so
    // nothing is removed without the user agreeing; NEW_TASK is added because the receiver may be
    // a non-Activity Context.
    startActivity(
        Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** Open the system App-info page for one app. */
fun Context.appSettings(pkg: String) {
    // Same pattern as uninstall, but it lands on the system App-info page, where the user can
    // force-stop the app, clear its data or change its permissions.
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** Open the phone's storage-cleanup app if present, else the internal-storage settings page. */
fun Context.openStorageCleanup() {
    val pm = packageManager
    // getLaunchIntentForPackage returns null when this package isn't installed or has no launcher
    // entry, which is what sends most devices to the settings fallback on the next line.
    val deviceCare = pm.getLaunchIntentForPackage("com.samsung.android.lool")
    val intent = deviceCare ?: Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
    // Any startActivity failure, such as no activity handling the intent, is swallowed so a tap on
    // the cleanup button can never crash the screen.
    try { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
}

/**
 * Root composable; all state here is remembered, so it lives as long as this screen stays in the
 * composition and is lost when it leaves.
 */
@Composable
fun WatchdogScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null until the first scan finishes; Dashboard uses null plus the scanning flag to choose
    // between the spinner and the full results.
    var report by remember { mutableStateOf<ScanReport?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) }
    // Seeded once from stored preferences; later changes come from the dashboard toggle or from
    // the bot's setter.
    var simpleMode by remember { mutableStateOf(Prefs.simple(ctx)) }
    // Remembered so the same bot instance and whatever it holds survive recomposition.
    val bot = remember { WatchdogBot() }
    // The chat starts with the bot's greeting worded for the saved Simple Mode; bot-authored
    // messages are created with false, and the user's own sent text is added with true.
    val chat = remember { mutableStateListOf(Msg(false, bot.greeting(Prefs.simple(ctx)))) }

    // Runs one full scan cycle and returns the report so callers such as the bot can use it
    // directly; report is assigned only after alerts and preferences are handled, so the UI never
    // shows a result that hasn't been saved.
    suspend fun runScan(): ScanReport {
        scanning = true

        // The scan runs on Dispatchers.Default to keep package inspection off the main thread;
        // withContext then resumes on the composition scope's dispatcher, where it is safe to
        // write Compose state.
        val result = withContext(Dispatchers.Default) {
            try {
                SecurityScanner(ctx).scan()
            } catch (t: Throwable) {
                // Never crash on a scan: fall back to a report carrying the error
                // as a single finding so the dashboard stays usable.
                ScanReport(
                    System.currentTimeMillis(),
                    Build.MODEL,
                    Build.VERSION.RELEASE,
                    Build.VERSION.SECURITY_PATCH ?: "unknown",
                    0,
                    listOf(Finding(Severity.WARN, "Scan failed", t.toString())),
                    emptyList(),
                )
            }
        }

        // Alert about certificate issues found by this scan.
        withContext(Dispatchers.Default) {
            try {
                // A failure here is ignored so that a notification problem never blocks saving or
                // showing the report.
                SecurityScanWorker.notifyCertIssues(ctx, result)
            } catch (_: Exception) {}
        }

        // Remember this scan's packages and results.
        with(ctx.getSharedPreferences(SecurityScanWorker.PREFS, Context.MODE_PRIVATE).edit()) {
            // known_packages is replaced with this scan's package names, not merged, and toSet
            // collapses any duplicate entries.
            putStringSet(SecurityScanWorker.KEY_KNOWN, result.apps.map { it.packageName }.toSet())
            putLong(SecurityScanWorker.KEY_LAST, result.time)
            putInt(SecurityScanWorker.KEY_SCORE, result.score)
            putInt(SecurityScanWorker.KEY_HIGH, result.high)
            // apply() writes asynchronously, so the in-memory preferences are updated at once
            // while the disk write finishes in the background.
            apply()
        }

        // Assigning these state values triggers recomposition of every tab that reads them.
        report = result
        scanning = false
        return result
    }

    // Android 13+ needs a runtime grant to post notifications.
    // Ask once; ignore the result so the rest still works.
    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { /* no-op */ }
    // Keyed on Unit, so it runs once when the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // launch only shows the system dialog and returns; the scan below starts without
                // waiting for the user's answer.
                notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } catch (_: Exception) {}
        }
        runScan()
    }

    // Read once per composition lifetime; the version string also keys the What's-New "seen" flag
    // in Dashboard.
    val version = remember { appVersion(ctx) }
    // Expose Simple Mode to the whole screen via a CompositionLocal, so the
    // plain-words rendering reaches every FindingCard without threading a
    // parameter through each call site.
    androidx.compose.runtime.CompositionLocalProvider(LocalSimple provides simpleMode) {
    Column(Modifier.fillMaxSize().background(Bg).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🛡️ Watchdog", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text("v$version", color = Muted)
        }
        // The selected index and the `when` below share one numbering from 0 to 4, so WatchdogTabs
        // must list its tabs in that same order.
        TabRow(selectedTabIndex = tab, containerColor = Bg, contentColor = Green) {
            WatchdogTabs(tab) { i -> tab = i }
        }

        when (tab) {
            // Scan callbacks launch runScan in the composition's scope, so a scan still running is
            // cancelled if this screen leaves the composition.
            0 -> Dashboard(
                report, scanning, version,
                onScan = { scope.launch { runScan() } },
                onSimple = { v -> simpleMode = v; Prefs.setSimple(ctx, v) }
            )
            1 -> AppPicker(report)
            2 -> ChecksTab(report) {
                scope.launch { runScan() }
            }
            3 -> CertsTab(report, scanning) {
                scope.launch { runScan() }
            }
            // The user's message is appended before the reply is started, so it appears
            // immediately; botReply then gets setters so bot commands can replace the report, show
            // scanning progress or switch Simple Mode.
            4 -> BotChat(chat) { msg ->
                chat.add(Msg(true, msg))
                scope.launch {
                    botReply(bot, msg, chat, ctx, { report = it }, { scanning = it }, { simpleMode = it })
                }
            }
        }
    }
    } // end CompositionLocalProvider
}

/**
 * versionName can be null and getPackageInfo can throw; both cases fall back to the fixed "4.1"
 * string.
 */
fun appVersion(ctx: Context): String = try {
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "4.1"
} catch (_: Exception) { "4.1" }

@Composable
fun Dashboard(
    report: ScanReport?,
    scanning: Boolean,
    version: String,
    onScan: () -> Unit,
    onSimple: (Boolean) -> Unit
) {
    val ctx = LocalContext.current
    // Hidden once Prefs records this exact version string as seen, so a new version shows the card
    // again.
    var whatsNewVisible by remember { mutableStateOf(!Prefs.whatsNewSeen(ctx, version)) }
    val simple = LocalSimple.current
    // The entire header block sits in a single lazy item, followed by the What's-New card, the
    // pledge and then one item per finding.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
        Column(Modifier.fillMaxWidth()) {
        // The spinner replaces the header only when no earlier report exists; during a rescan the
        // previous results stay on screen.
        if (scanning && report == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Green, strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                Text("Scanning…", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        } else if (report != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Security score", color = Muted); Spacer(Modifier.width(6.dp))
                InfoHint(Glossary.SCORE)
            }
            // The dial's ring is "score out of 100". Pick its colour from severity
            // (any HIGH → red, any WARN → amber, all-clear → green) so the ring
            // never contradicts the grade and labels below.
            val safetyColour = if (report.high > 0) Red
                else if (report.warn > 0) Amber
                else Green
            // TalkBack / screen-reader hint that the dial is the overall safety verdict.
            val scoreDesc = "Security score: ${report.score} out of 100, grade ${gradeOf(report.score)}. " +
                if (report.high > 0) "Needs attention."
                else if (report.warn > 0) "Worth a look."
                else "All clear."
            // The semantics description gives screen readers a single spoken summary of the dial,
            // grade and verdict instead of separate pieces.
            Box(Modifier.fillMaxWidth().semantics { contentDescription = scoreDesc }, contentAlignment = Alignment.Center) {
                ScoreDial(report.score, safetyColour, Modifier.size(170.dp))
            }
            Text(
                "Grade ${gradeOf(report.score)}",
                color = safetyColour,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // What the score measures.
            Text("Security posture (this device), not an app rating", color = Muted, fontSize = 12.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally))
            // Plain-language verdict line above the chips.
            Text(
                if (report.high > 0) "Needs your attention. Tap the red items below."
                else if (report.warn > 0) "Worth a look. Nothing dangerous, just worth your eye."
                else "Nothing to flag. Nice and clean.",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // Severity breakdown; each chip carries an InfoHint explaining its colour.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the HIGH chip is ever given alert=true, and only when there is at least one
                // HIGH finding; the WARN chip always has alert=false.
                SeverityChip(Severity.HIGH, report.high, alert = report.high > 0)
                Spacer(Modifier.width(8.dp)); InfoHint(Glossary.ALERT_HIGH)
                Spacer(Modifier.width(14.dp))
                SeverityChip(Severity.WARN, report.warn, alert = false)
                Spacer(Modifier.width(8.dp)); InfoHint(Glossary.ALERT_WARN)
            }
            // Months since the patch level, from its year and month fields; Calendar.MONTH counts
            // from 0, hence the +1, so a patch from November read in February of the next year
            // gives 12 + (2 − 11) = 3 months.
            val patchNow = run {
                val parts = Build.VERSION.SECURITY_PATCH?.split("-")
                // A missing or unparsable field becomes 0, which makes the month count very large;
                // the label, warning texts and update button test unknownPatch first so that case
                // shows as unknown.
                val y = parts?.getOrNull(0)?.toIntOrNull() ?: 0
                val mo = parts?.getOrNull(1)?.toIntOrNull() ?: 0
                val cal = java.util.Calendar.getInstance()
                (cal.get(java.util.Calendar.YEAR) - y) * 12 +
                    (cal.get(java.util.Calendar.MONTH) + 1 - mo)
            }
            val unknownPatch = Build.VERSION.SECURITY_PATCH.isNullOrBlank() || Build.VERSION.SECURITY_PATCH == "unknown"
            // Branch order matters: unknown wins first, then 2 to 6 months is "slightly behind",
            // more than 6 is red, and anything 1 or below, including 0 or a negative count, reads
            // as current.
            val patchLabel = when {
                unknownPatch -> "⚪ Security patch ?"
                patchNow in 2..6 -> "🔵 Android ${Build.VERSION.RELEASE} · patch ${patchNow}mo old"
                patchNow > 6 -> "🔴 Android ${Build.VERSION.RELEASE} · patch ${patchNow}mo old"
                else -> "🟢 Android ${Build.VERSION.RELEASE} · current"
            }
            // The chip tries the About-phone page first and falls back to the general Settings
            // screen, swallowing failures so a tap never crashes.
            AssistChip(
                onClick = {
                    try {
                        ctx.startActivity(
                            Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {
                        try {
                            ctx.startActivity(
                                Intent(Settings.ACTION_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) {}
                    }
                },
                label = { Text(patchLabel) },
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            if (!unknownPatch && patchNow > 6) Text(
                "Security updates older than ~6 months can be a security gap. Updating needs Wi-Fi or mobile data and may need your PIN, pattern or password to install, so allow a few minutes. Not sure what to do? Tap 'Ask the Watchdog bot' and type update.",
                color = Amber, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )

            if (!unknownPatch && patchNow in 2..6) Text(
                "Slightly behind on updates. Updating needs Wi-Fi or mobile data and can need your PIN, pattern or password to install, so allow a few minutes. Not sure what to do? Tap 'Ask the Watchdog bot' and type update.",
                color = Color(0xFF5BC0DE), fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The update button and the storage shortcut appear together once a known patch is
            // more than 6 months old.
            if (!unknownPatch && patchNow > 6) {
                FullWidthButton("Check for updates, it can install for you", Green, Color.Black) {
                    try {
                        ctx.startActivity(
                            Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (_: Exception) {
                        // Fallback: open the general About-phone page so the button
                        // never silently does nothing if a manufacturer hides the
                        // software-update screen.
                        try {
                            ctx.startActivity(
                                Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Exception) {}
                    }
                }
                TextButton(onClick = { ctx.openStorageCleanup() }) {
                    Text("🧹 Storage Cleanup", color = Green)
                }
            }

            // Live battery % as a colour-coded chip; tapping it shows the level
            // with a short note. Green ≥50%, orange 20–49%, red <20%.
            val batteryPct = run {
                // getSystemService can return null, and the takeIf drops readings outside 0 to
                // 100, so the chip is hidden when no sensible level is available.
                val mgr = ctx.getSystemService(android.os.BatteryManager::class.java)
                mgr?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
            }
            if (batteryPct != null) {
                // Thresholds match the chip comment above: 19 shows red, 20 to 49 orange, and 50
                // or more green.
                val battCol = when {
                    batteryPct < 20 -> Color(0xFFE5484C)
                    batteryPct < 50 -> Color(0xFFF5A623)
                    else -> Color(0xFF2ECC71)
                }
                // The dialog flag is remembered in this spot of the composition, so it is reset if
                // the chip ever stops being composed.
                var showBatteryInfo by remember { mutableStateOf(false) }
                AssistChip(
                    onClick = { showBatteryInfo = true },
                    label = { Text("🔋 $batteryPct%", color = battCol) },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
                if (showBatteryInfo) {
                    androidx.compose.material3.AlertDialog(
                        onDismissRequest = { showBatteryInfo = false },
                        confirmButton = {
                            TextButton(onClick = { showBatteryInfo = false }) { Text("OK") }
                        },
                        title = {
                            Text("Battery")
                        },
                        text = {
                            Column {
                                Text("Level: $batteryPct%", fontWeight = FontWeight.Bold)
                                // The dialog's note uses the same 20 and 50 cut-offs as the chip
                                // colour, so the two always agree.
                                Text(
                                    when {
                                        batteryPct < 20 -> "Low. Plug in soon."
                                        batteryPct < 50 -> "Mildly low. Worth charging."
                                        else -> "Healthy."
                                    },
                                    color = Muted, fontSize = 12.sp
                                )
                            }
                        }
                    )
                }
            }

            // The heat map, the action buttons and the search box all receive the same report the
            // header shows.
            PermissionHeat(report.apps)
            Actions(report, onScan = onScan, onSimple = onSimple)
            Search(report)
        }
        }
        }
        // After dismissing, mark it seen so it never reappears for this version.
        if (whatsNewVisible) item {
            // Dismissal writes the seen flag before hiding the card, so the card stays gone after
            // the app restarts.
            WhatsNewCard(
                version = version,
                onDismiss = {
                    Prefs.markWhatsNewSeen(ctx, version)
                    whatsNewVisible = false
                }
            )
        }
        item { Pledge() }
        if (report != null) {
            // One card per finding, in the order the report lists them; the root legend follows
            // the last finding.
            items(report.findings) { f -> FindingCard(f, report) }
            item { SeverityLegend() }
        }
    }
}

@Composable
fun FindingCard(f: Finding, r: ScanReport) {
    val ctx = LocalContext.current
    // Each finding is a rounded card, with a thin bar in its severity colour to the left of the
    // text.
    Row(Modifier.fillMaxWidth().background(Card, RoundedCornerShape(14.dp)).padding(14.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.width(4.dp).height(40.dp).background(f.severity.color(), RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            val simple = LocalSimple.current
            // Title and detail text come from the finding itself, worded for Simple Mode or for
            // the technical view.
            Text(f.titleFor(simple), color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(f.detailFor(simple), color = Muted, fontSize = 13.sp)
            f.packageName?.let { pkg -> Text(pkg, color = Muted, fontSize = 11.sp) }
            // Fix and Uninstall side by side: Fix when the finding has a fix step
            // and its severity is at least INFO, Uninstall when it names a package.
            val showFix = f.fix != null && f.severity >= Severity.INFO
            // The button row is composed only when there is at least one button to put in it, so
            // cards without actions take no extra height.
            if (showFix || f.packageName != null)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // f.fix is non-null here because showFix requires it; openFix also gets the
                    // package name, which may be null.
                    if (showFix) TextButton(onClick = { ctx.openFix(f.fix!!, f.packageName) }) {
                        // 'Fix' stands alone when the destination is the app's own page;
                        // otherwise the label names the settings area it opens.
                        Text(if (f.fix == Fix.APP_DETAILS) "Fix" else "Fix: ${f.fix!!.label}", color = Green)
                    }
                    f.packageName?.let { pkg ->
                        TextButton(onClick = { ctx.uninstall(pkg) }) { UninstallLabel() }
                    }
                }
        }
    }
}

@Composable
fun Pledge() {
    // Static card with no state or inputs; its text states the app's privacy promises to the user.
    Column(Modifier.fillMaxWidth().background(Color(0xFF0F2A1C), RoundedCornerShape(14.dp)).padding(14.dp)) {
        Text("🔒 Zero data leaves your phone", color = Green, fontWeight = FontWeight.Bold)
        Text("Watchdog has no internet permission, no ads, no trackers, no analytics and no account. Every check runs on this device. A report only leaves if you tap Export and share it yourself.", color = Color(0xFFBBF7D0), fontSize = 12.sp)
    }
}

@Composable
fun BotChat(chat: List<Msg>, onSend: (String) -> Unit) {
    // Input text is remembered in this composable, so it is lost if the chat tab is left and
    // reopened.
    var input by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        val listState = rememberLazyListState()
        // Keyed on the message count, so it fires once per added message rather than on every
        // recomposition.
        LaunchedEffect(chat.size) { if (chat.isNotEmpty()) listState.scrollToItem(chat.size) }
        LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The intro is the list's first item, ahead of every chat message.
            item { ChatIntro() }
            items(chat) { m -> ChatBubble(m) }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Quick chips send fixed keywords through the same onSend path as typed text, so the
            // bot handles both the same way.
            listOf("score", "sigs", "sms", "location", "help").forEach { s ->
                AssistChip(onClick = { onSend(s) }, label = { Text(s) })
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, placeholder = { Text("Ask: why suspicious?", color = Muted) }, modifier = Modifier.weight(1f), singleLine = true)
            Spacer(Modifier.width(8.dp))
            // Blank input is ignored; other text is trimmed before sending and the field is
            // cleared only after onSend returns.
            Button(onClick = { if (input.isNotBlank()) { onSend(input.trim()); input = "" } }) { SendLabel() }
        }
    }
}

/** The activity: starts the 12-hour background scan and shows the screen. */
class MainActivity : androidx.activity.ComponentActivity() {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        SecurityScanWorker.schedule(this)
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { WatchdogScreen() } }
    }
}

/** The five tabs, in the order WatchdogScreen's `when` numbers them. */
@Composable
fun WatchdogTabs(tab: Int, onSelect: (Int) -> Unit) {
    listOf("Home", "Apps", "Checks", "Certs", "Bot").forEachIndexed { i, title ->
        Tab(selected = tab == i, onClick = { onSelect(i) }, text = { Text(title) })
    }
}

/** Terms the Home tab explains on tap. */
enum class Glossary(val title: String, val text: String) {
    SCORE("Security score", "100 means nothing was found. Each red item takes off the most, each orange item less. It rates this phone's setup, not any one app."),
    ALERT_HIGH("Red: act now", "Something that can expose your data or let someone control the phone. Tap the item and follow Fix."),
    ALERT_WARN("Orange: worth a look", "Not dangerous by itself, but worth checking that you set it up on purpose."),
}

/** A small "i" that opens the entry's explanation. */
@Composable
fun InfoHint(entry: Glossary) {
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) { Text("ⓘ", color = Muted) }
    if (open) androidx.compose.material3.AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("OK") } },
        title = { Text(entry.title) },
        text = { Text(entry.text) },
    )
}

fun gradeOf(score: Int): String = when {
    score >= 90 -> "A"
    score >= 80 -> "B"
    score >= 70 -> "C"
    score >= 60 -> "D"
    else -> "F"
}

/** A ring filled to score/100 in the verdict colour, with the number inside. */
@Composable
fun ScoreDial(score: Int, colour: Color, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        androidx.compose.foundation.Canvas(Modifier.fillMaxSize().padding(8.dp)) {
            val stroke = androidx.compose.ui.graphics.drawscope.Stroke(width = 14.dp.toPx())
            drawArc(Card, 0f, 360f, false, style = stroke)
            drawArc(colour, -90f, 360f * score.coerceIn(0, 100) / 100f, false, style = stroke)
        }
        Text("$score", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    }
}

/** Count of one severity; `alert` fills the chip with the severity colour. */
@Composable
fun SeverityChip(severity: Severity, count: Int, alert: Boolean) {
    Text("$count ${severity.name}", color = if (alert) Color.White else severity.color(),
        fontWeight = FontWeight.Bold, fontSize = 13.sp,
        modifier = Modifier.background(if (alert) severity.color() else Card, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp))
}

/** A full-width button in the given colours. */
@Composable
fun FullWidthButton(text: String, background: Color, foreground: Color, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = background, contentColor = foreground)) {
        Text(text)
    }
}

/** How many apps hold each risky permission, most-held first. */
@Composable
fun PermissionHeat(apps: List<AppAudit>) {
    val counts = SecurityScanner.RISKY.values.map { p -> p to apps.count { p in it.riskyPermissions } }
        .filter { it.second > 0 }.sortedByDescending { it.second }
    if (counts.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).background(Card, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text("Permission heat", color = Color.White, fontWeight = FontWeight.SemiBold)
        counts.forEach { (p, n) ->
            Text("$p · $n app(s)", color = if (n >= 5) Red else if (n >= 2) Amber else Muted, fontSize = 12.sp)
        }
    }
}

/** Rescan, Export report and the Simple Mode switch. */
@Composable
fun Actions(report: ScanReport, onScan: () -> Unit, onSimple: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val simple = LocalSimple.current
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = onScan) { Text("Rescan") }
        Button(onClick = { ReportExport.share(ctx, report) }) { Text("Export report") }
        TextButton(onClick = { onSimple(!simple) }) { Text(if (simple) "Simple Mode: on" else "Simple Mode: off", color = Green) }
    }
}

/** Finds apps and findings in the report by name. */
@Composable
fun Search(report: ScanReport) {
    var q by remember { mutableStateOf("") }
    val simple = LocalSimple.current
    OutlinedTextField(q, { q = it }, placeholder = { Text("Search apps and findings", color = Muted) },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
    if (q.isBlank()) return
    report.apps.filter { it.label.contains(q, true) || it.packageName.contains(q, true) }.forEach {
        Text("${it.label} · risk ${it.risk}", color = it.severity.color(), fontSize = 13.sp)
    }
    report.findings.filter { it.titleFor(simple).contains(q, true) }.forEach {
        Text(it.titleFor(simple), color = it.severity.color(), fontSize = 13.sp)
    }
}

/** The What's-New card: this version's changes as bullets, and an OK that dismisses it. */
@Composable
fun WhatsNewCard(version: String, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF1E3A8A), RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        Text(
            text = "What's new in $version",
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
        // Every string becomes one bullet line; an empty list leaves only the title and
        // button.
        for (line in WHATS_NEW_41) {
            Text(
                text = "\u2022 $line",
                color = Color(0xFFBFDBFE),
                fontSize = 12.sp
            )
        }
        TextButton(onClick = onDismiss) {
            Text("OK")
        }
    }
}

/** One chat message in a rounded bubble; the user's own messages sit on the right. */
@Composable
fun ChatBubble(m: Msg) {
    // Because the row fills the width, End sets the bubble against the right edge and Start
    // against the left.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start
    ) {
        // Background comes before padding, so the blue or Card colour also fills the 12dp
        // inset; the 300dp cap makes long text wrap.
        Text(
            text = m.text,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (m.fromUser) Color(0xFF1D4ED8) else Card,
                    RoundedCornerShape(14.dp)
                )
                .padding(12.dp),
            color = Color.White,
            fontSize = 14.sp
        )
    }
}

/** What the colours mean. */
@Composable
fun SeverityLegend() {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(Severity.HIGH to "act now", Severity.WARN to "worth a look", Severity.INFO to "note", Severity.OK to "fine").forEach { (s, t) ->
            Text("● $t", color = s.color(), fontSize = 11.sp)
        }
    }
}

@Composable
fun UninstallLabel() = Text("Uninstall", color = Red)

@Composable
fun ChatIntro() = Text("Ask me about your last scan. Type help for the commands.", color = Muted, fontSize = 12.sp,
    modifier = Modifier.padding(vertical = 8.dp))

@Composable
fun SendLabel() = Text("Send")
