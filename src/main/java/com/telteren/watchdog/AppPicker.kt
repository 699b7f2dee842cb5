/*
 * Shows a searchable list of the apps in a scan report, lets the user tick apps, and re-audits,
 * cleans or uninstalls the ticked ones. AppPicker keeps all of its state in remembered Compose
 * state: the query, the selected package names, fresh audit results, storage sizes and a queue of
 * packages. Clean and Remove copy the selection into the queue and open a system screen for the
 * first package. Each time the activity resumes, the lifecycle observer drops that package and
 * opens the next, so the user handles one app per return. ResultCard draws one audit and is used
 * in both the results section and the full list.
 */
package com.telteren.watchdog

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card background, shared by the Usage Access banner and every ResultCard.
 */
val PCard = Color(0xFF131C2E)
val PMuted = Color(0xFF94A3B8)
private val PGreen = Color(0xFF22C55E)
val PRed = Color(0xFFEF4444)

@Composable
fun AppPicker(report: ScanReport?) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one scanner serves every recomposition; the permission check, the audits and
    // the size queries all go through it.
    val scanner = remember { SecurityScanner(ctx) }

    var query by remember { mutableStateOf("") }
    // Holds package names, not audits, so ticks survive changes to the search filter and to the
    // report's order.
    val selected = remember { mutableStateListOf<String>() }
    // Null means no scan has run since the last Clear; while it is null the "Scan results" section
    // is left out of the list.
    var results by remember { mutableStateOf<List<AppAudit>?>(null) }
    // Replaced as a whole by refreshSizes, so only the packages from the latest refresh show a
    // size line.
    var sizes by remember { mutableStateOf<Map<String, AppStorage>>(emptyMap()) }
    // Read once here and again on every ON_RESUME, so the banner disappears after the user grants
    // access in Settings and comes back.
    var hasAccess by remember { mutableStateOf(scanner.hasUsageAccess()) }
    var busy by remember { mutableStateOf(false) }
    // One queue drives both walk-throughs. While `walking` is true we advance
    // whenever the user returns from Settings or the uninstaller.
    val queue = remember { mutableStateListOf<String>() }
    var mode by remember { mutableStateOf(QueueMode.CLEAN) }
    // Fixed when a walk-through starts, so the progress line can count done items as the queue
    // shrinks.
    var queueTotal by remember { mutableIntStateOf(0) }
    var walking by remember { mutableStateOf(false) }

    // Opens the screen for the head of the queue, or ends the walk-through when it is empty.
    fun openNext() {
        if (queue.isEmpty()) {
            walking = false
            return
        }
        // The head stays in the queue here; the resume observer removes it only after the user
        // comes back, so Continue reopens the same app.
        val pkg = queue.first()
        walking = true
        if (mode == QueueMode.CLEAN) ctx.appSettings(pkg) else ctx.uninstall(pkg)
    }

    // The size query runs on Dispatchers.Default, and the map is assigned back on the scope's own
    // context so Compose sees the change.
    fun refreshSizes(pkgs: Collection<String>) {
        scope.launch {
            sizes = withContext(Dispatchers.Default) { collectSizes(pkgs, scanner) }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh observer and the old one is removed in
    // onDispose.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                hasAccess = scanner.hasUsageAccess()
                if (walking && queue.isNotEmpty()) {
                    // Returning from the screen counts as finishing the current app, whether or
                    // not the user changed anything there.
                    queue.removeAt(0)
                    if (queue.isNotEmpty()) openNext()
                    else {
                        walking = false
                        // After the last app, sizes are refreshed for the whole selection so
                        // cleared caches show their new values.
                        refreshSizes(selected.toList())
                    }
                }
            }
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }

    // A null report gives an empty list; sorting by lowercased label makes the order ignore letter
    // case.
    val apps = report?.apps.orEmpty().sortedBy { it.label.lowercase() }
    val filtered =
        if (query.isBlank()) apps
        else apps.filter {
            // A query matches either the visible label or the package name, e.g. a part of a
            // package name finds an app whose label differs.
            it.label.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true)
        }

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Search apps") }, singleLine = true)

        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${selected.size} selected", color = PMuted, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // Picks from all apps with risk 3 or more, ignoring the search query, and replaces the
            // current selection.
            TextButton({ selected.clear(); selected.addAll(apps.filter { it.risk >= 3 }.map { it.packageName }) }) { Text("Select risky") }
            // Unlike Select risky, this takes only the apps that match the current query.
            TextButton({ selected.clear(); selected.addAll(filtered.map { it.packageName }) }) { Text("Select all") }
            // Also drops the scan results, so the results section goes away with the ticks.
            TextButton({ selected.clear(); results = null }) { Text("Clear") }
        }

        if (!hasAccess) {
            Row(Modifier.fillMaxWidth().background(PCard, RoundedCornerShape(12.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Allow Usage Access to see each app's cache size.", Modifier.weight(1f), color = PMuted, fontSize = 12.sp)
                // An exception from startActivity, for example when no activity handles this
                // action, is ignored and the banner stays.
                TextButton({ try { ctx.startActivity(Intent("android.settings.USAGE_ACCESS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {} }) { Text("Grant") }
            }
            Spacer(Modifier.height(6.dp))
        }

        if (queue.isNotEmpty()) {
            // Falls back to the raw package name when the queued package is no longer in the
            // report.
            val name = apps.find { it.packageName == queue.first() }?.label ?: queue.first()
            Column(Modifier.fillMaxWidth().background(Color(0xFF1E3A8A), RoundedCornerShape(12.dp)).padding(12.dp)) {
                // With queueTotal 5 and 3 packages left, this reads "3 of 5", since two heads have
                // already been removed.
                Text(
                    "${if (mode == QueueMode.CLEAN) "Cleaning" else "Removing"} ${queueTotal - queue.size + 1} of $queueTotal: $name",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    if (mode == QueueMode.CLEAN)
                        "Tap Storage, then Clear cache, then come back. The next app opens automatically."
                    else
                        "Confirm or cancel, and the next app opens.",
                    color = Color(0xFFBFDBFE),
                    fontSize = 12.sp,
                )
                // Continue reopens the current head without removing it; Stop empties the queue
                // and ends the walk-through, so the next resume does nothing.
                Row { TextButton({ openNext() }) { Text("Continue") }; TextButton({ queue.clear(); walking = false }) { Text("Stop") } }
            }
            Spacer(Modifier.height(6.dp))
        }

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            results?.let { found ->
                item { Text("Scan results (${found.size})", color = Color.White, fontWeight = FontWeight.SemiBold) }
                // The "r_" prefix keeps these keys apart from the plain package-name keys below,
                // because an app can appear in both lists.
                items(found, key = { "r_" + it.packageName }) { a -> ResultCard(a, sizes[a.packageName]) }
                item { Text("All apps", color = PMuted, fontSize = 12.sp) }
            }
            if (report == null) item { Text("No scan yet") }
            items(filtered, key = { it.packageName }) { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(a.packageName in selected, { if (it) selected.add(a.packageName) else selected.remove(a.packageName) })
                    ResultCard(a, sizes[a.packageName])
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Button(
                {
                    busy = true
                    // Re-audit the selected apps in the background, then refresh their sizes.
                    val chosen = selected.toSet()
                    scope.launch {
                        results = withContext(Dispatchers.Default) { scanner.scanApps(chosen) }
                        // Refreshes sizes for exactly the audited set, which replaces any sizes
                        // shown for other apps.
                        refreshSizes(chosen)
                        busy = false
                    }
                },
                enabled = selected.isNotEmpty() && !busy,
                modifier = Modifier.weight(1f),
            ) { Text(if (busy) "Scanning…" else "Scan (${selected.size})") }
            Button(
                {
                    // The queue is rebuilt from the selection each time, so starting a
                    // walk-through drops any earlier queue.
                    mode = QueueMode.CLEAN
                    queue.clear()
                    queue.addAll(selected)
                    // queueTotal is set before openNext, so the first progress line reads "1 of
                    // N".
                    queueTotal = queue.size
                    openNext()
                },
                enabled = selected.isNotEmpty(),
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = PGreen),
            ) { Text("Clean (${selected.size})") }
            OutlinedButton({
                // Same queue setup as Clean, but openNext will send each package to the
                // uninstaller instead of its settings screen.
                mode = QueueMode.REMOVE
                queue.clear()
                queue.addAll(selected)
                queueTotal = queue.size
                openNext()
            }, enabled = selected.isNotEmpty()) { Text("Remove") }
        }
    }
}

@Composable
fun ResultCard(audit: AppAudit, storage: AppStorage?) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth().background(PCard, RoundedCornerShape(12.dp)).padding(12.dp)) {
        Box(Modifier.width(4.dp).height(36.dp).background(audit.severity.color(), RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("${audit.label} · risk ${audit.risk}", color = Color.White, fontWeight = FontWeight.SemiBold)
            // An audit with no reasons still gets one bullet line, so the card never has an empty
            // reasons block.
            for (reason in audit.reasons(LocalSimple.current).ifEmpty { listOf("No red flags found.") }) {
                Text("• $reason", color = PMuted, fontSize = 12.sp)
            }
            // An installer recorded as "unknown" falls back to the initiating installer.
            val installer = audit.installer.takeIf { it != "unknown" }
            Text(
                "Installed ${SecurityScanner.fmt(audit.installedAt)} · from ${InstallSource.storeName(installer ?: audit.initiatingInstaller)}",
                color = PMuted,
                fontSize = 11.sp,
            )
            // Storage is null until a size refresh has included this package, and then the size
            // line is left out.
            storage?.let { s ->
                Text(
                    "App ${AppStorage.mb(s.app)} · Data ${AppStorage.mb(s.data)} · Cache ${AppStorage.mb(s.cache)}",
                    color = PMuted,
                    fontSize = 11.sp,
                )
            }
            Row {
                TextButton({ ctx.appSettings(audit.packageName) }) { Text("App info") }
                TextButton({ ctx.uninstall(audit.packageName) }) { Text("Uninstall") }
            }
        }
    }
}

/**
 * Chooses which screen openNext opens for each queued package and which wording the progress card
 * shows.
 */
private enum class QueueMode { CLEAN, REMOVE }
