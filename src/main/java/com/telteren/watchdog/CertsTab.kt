/*
 * Builds the certificate tab. It turns a ScanReport into a scrolling list of user-installed CA
 * cards and per-app signing cards, plus a guided clean-up that walks through the problems one at a
 * time. cleanQueueFor derives the ordered steps from the report. CertsTab copies those steps into
 * a state list when the user presses Start, and openNext launches the settings screen of the head
 * item while raising a waiting flag. A lifecycle observer waits for the screen to resume while
 * that flag is set, drops the finished step, opens the next one and calls onRescan once the queue
 * is empty.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Shared palette: CCard is the background of every card, CMuted the secondary text, CGreen and
 * CRed the good and bad states, and CBlue the selected filter label.
 */
internal val CCard = Color(0xFF131C2E)
internal val CMuted = Color(0xFF94A3B8)
internal val CGreen = Color(0xFF22C55E)
private val CRed = Color(0xFFEF4444)
internal val CBlue = Color(0xFF1E3A8A)
internal val COrange = Color(0xFFF59E0B)

/**
 * Every user CA is queued before any app, so the guided flow deals with network interception
 * first. Ids carry a ca_ or app_ prefix, so a CA digest and a package name can never produce the
 * same id.
 */
fun cleanQueueFor(r: ScanReport): List<CleanItem> = buildList {
    r.ca.userCas.forEach { ca ->
        add(CleanItem("ca_${ca.sha256}", "Remove CA: ${ca.name}",
            "In Trusted credentials > User, tap \"${ca.name}\" and choose Remove. Then come back.") {
                it.openTrustedCredentials() })
    }
    // A system app is queued only when its key changed against the baseline. A non-system app is
    // also queued when it is flagged as debug, test-key or debuggable, whatever its severity.
    r.signers.filter {
        it.baseline == Baseline.CHANGED ||
            (!it.system && (it.debug || it.testKey || it.debuggable))
    }.forEach { s ->
        val pkg = s.packageName
        add(CleanItem("app_$pkg", "Review ${s.label}",
            "Signing certificate problem. Tap Uninstall unless you trust this build. Then come back.") {
                it.openFix(Fix.APP_DETAILS, pkg) })
    }
}

/**
 * Draws the tab and owns the clean-up state. report is null until the first scan delivers, and
 * busy is true while a scan runs. onRescan is called by the Rescan buttons and also automatically
 * when a guided run finishes.
 */
@Composable
fun CertsTab(report: ScanReport?, busy: Boolean, onRescan: () -> Unit) {
    val ctx = LocalContext.current
    // view filter: 0=Alerts 1=All 2=System
    var view by remember { mutableIntStateOf(0) }
    // Clean-up guided flow: open settings, move to the next finding on return, rescan when the queue is empty.
    val queue = remember { mutableStateListOf<CleanItem>() }
    // Used for the step number on the progress card. Start resets it to 0, and Skip and the resume
    // handler increment it as they remove a step.
    var done by remember { mutableIntStateOf(0) }
    var waiting by remember { mutableStateOf(false) } // true while a step is open
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle object, so the observer is registered again only if the owner
    // changes. onDispose removes it, so a tab that has left the screen stops advancing the queue.
    // The waiting check makes resumes that happen with no step open do nothing. Example: with 3
    // queued steps, returning from the first removes it, leaves 2, opens the next screen at once
    // and keeps waiting true.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && waiting) {
                // Coming back from settings: the issue is presumed handled.
                if (queue.isNotEmpty()) {
                    queue.removeAt(0); done++
                    if (queue.isNotEmpty()) openNext(queue, ctx) { waiting = it } else { waiting = false; onRescan() }
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // While there is no report, or a scan is running and has produced no signers yet, only a
    // progress bar is shown. Returning here before startQueue means the queue is only built from a
    // report that can be listed.
    if (report == null || (busy && report.signers.isEmpty())) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("Checking certificates…", color = Color.White); Spacer(Modifier.height(8.dp)); LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        return
    }

    // Rebuilt only when a new report object arrives, so filter changes and flow updates do not
    // recompute it. The live queue is a separate copy made on Start, so a rescan does not change a
    // run that is already in progress.
    val startQueue = remember(report) { cleanQueueFor(report) }

    // Alerts keeps any changed key or any finding at WARN or above, even on system apps, and also
    // INFO findings on non-system apps. All lists only non-system apps, and System lists only
    // system apps. Example: a system app at INFO with an unchanged key appears under System but
    // not under Alerts.
    val shown = when (view) {
        0 -> report.signers.filter { s ->
            // Changed keys, warnings, or informational findings on non-system apps.
            s.baseline == Baseline.CHANGED ||
                s.severity >= Severity.WARN ||
                (!s.system && s.severity >= Severity.INFO)
        }
        1 -> report.signers.filter { !it.system }
        else -> report.signers.filter { it.system }
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Overall verdict plus the entry point to the guided clean-up.
        item {
            // The CA side counts as clean only when the check did not fail, no user CA exists and
            // no system CA is outside its validity dates.
            val cleanCA = report.ca.error == null && report.ca.userCas.isEmpty() && report.ca.systemExpired == 0
            // An app spoils the verdict if its key changed, or if it is system, debug, test-key or
            // debuggable and at WARN or above. So a non-system debug app at INFO is queued by
            // cleanQueueFor but still leaves the badge green.
            val cleanApps = report.signers.none {
                it.baseline == Baseline.CHANGED ||
                    ((it.system || it.debug || it.testKey || it.debuggable) && it.severity >= Severity.WARN)
            }
            val clean = cleanCA && cleanApps
            Badge(if (clean) "✅ Verified clean — this is the normal state"
                  else "⚠️ Attention needed — use the clean-up guide",
                  if (clean) CGreen else CRed)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (startQueue.isNotEmpty()) {
                    // Restarts the run from the beginning. Any leftover queue is replaced with the
                    // current report's steps, the counter is reset and the first settings screen
                    // opens immediately.
                    TextButton(onClick = {
                        queue.clear(); queue.addAll(startQueue); done = 0
                        openNext(queue, ctx) { waiting = it }
                    }) { Text("Start clean-up (${startQueue.size})") }
                }
                // Disabled while busy, so it cannot be tapped again until the current scan reports
                // back.
                TextButton(onClick = onRescan, enabled = !busy) { Text(if (busy) "Scanning…" else "Rescan") }
            }
        }
        // The progress card exists only while steps remain. If Skip removes the last step, the
        // card disappears and no rescan follows; finishing the last step through a resume triggers
        // onRescan.
        if (queue.isNotEmpty()) {
            item {
                // Reading queue.first() is valid here only because this item is emitted just when
                // the queue is non-empty.
                val text = if (waiting) "Waiting for you to finish in Settings, then come back."
                    else "Step ${done + 1}: ${queue.first().title} — go handle the issue, the next one opens automatically."
                Row(Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(text, color = if (waiting) CRed else Color.White, fontSize = 13.sp)
                        Text(queue.first().hint, color = CMuted, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Reopens the current head step without removing it and sets waiting again, so
                    // the next resume advances past it.
                    TextButton(onClick = { openNext(queue, ctx) { waiting = it } }) { Text(if (waiting) "Retry" else "Next") }
                    // Drops the head without opening anything and clears waiting, so the following
                    // resume will not remove a second step.
                    TextButton(onClick = { queue.removeAt(0); done++; waiting = false }) { Text("Skip") }
                }
            }
        }
        // WHAT THE SCAN IS / WHAT TO DO
        item {
            Section("What this scans")
            Text("Scans: (1) CA certificates installed by you for network encryption, (2) Running apps signatures. " +
                "APP-TO-APP protection is not counted here, re-signing is normal for app variants.", color = CMuted, fontSize = 13.sp)
        }
        item {
            Section("How to fix")
            Text("Tap \"Open settings\" (trusted credentials) or App info (uninstall). After removing any suspicious CA or app, press Rescan.", color = CMuted, fontSize = 13.sp)
        }

        // CA trust: user-installed certificate authorities
        if (report.ca.error != null) {
            // A failed CA check replaces the empty-state message. User CA cards below are still
            // drawn from whatever list the report holds.
            item {
                Row(Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠ CA Direct check failed: ${report.ca.error}", color = CRed, modifier = Modifier.weight(1f))
                }
            }
        } else if (report.ca.userCas.isEmpty()) {
            item {
                Row(Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("✓ No user CAs, HTTPS interception could impact credentials, financial data, or login sessions.", color = CGreen, modifier = Modifier.weight(1f))
                }
            }
        }
        // Lazy list keys must be unique, so each CA alias here, and each package name further
        // down, has to occur only once per report.
        items(report.ca.userCas, key = { "ca_${it.alias}" }) { CaCard(it) }
        // system CAs are too many to list, but expired/not-yet-valid ones are a real fault
        if (report.ca.systemExpired > 0) {
            // System CAs are only counted here, never listed. Any non-zero count also keeps the
            // verdict badge red.
            item {
                Text("⚠ ${report.ca.systemExpired} system CA(s) are expired or not yet valid — broken certificate chain, breaks HTTPS trust", color = CRed, fontSize = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            }
        }

        // SIGNING TRUST: Signer keys, certs, and verified badge
        item {
            Section("How to read this")
            Text("Each app's signature is checked for eligibility, self signed certs, built with debug settings, or a " +
                "different key than before. First scan is baseline. Only installer APKs are counted, emulator code names remain hidden by design.", color = CMuted, fontSize = 13.sp)
        }
        item {
            Section("App signatures")
            Text("Alerts highlight non-default keys, debug/test builds, mismatches, and key changes.", color = CMuted, fontSize = 12.sp)
        }

        // filter toggles
        item {
            // The three labels set view to 0, 1 or 2. The else branch of shown handles 2, and the
            // bold blue style marks the active choice.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Scan", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Text("Alerts", modifier = Modifier.padding(horizontal = 6.dp).clickable { view = 0 },
                    color = if (view == 0) CBlue else CMuted, fontWeight = if (view == 0) FontWeight.Bold else FontWeight.Normal)
                Text("All", modifier = Modifier.padding(horizontal = 6.dp).clickable { view = 1 },
                    color = if (view == 1) CBlue else CMuted, fontWeight = if (view == 1) FontWeight.Bold else FontWeight.Normal)
                Text("System", modifier = Modifier.padding(horizontal = 6.dp).clickable { view = 2 },
                    color = if (view == 2) CBlue else CMuted, fontWeight = if (view == 2) FontWeight.Bold else FontWeight.Normal)
            }
        }
        if (shown.isEmpty()) {
            // Shown when the selected filter leaves no signer. This is a normal outcome for Alerts
            // on a clean device.
            item { Text("Nothing to show in this view", color = CMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp)) }
        }
        // Each card receives onRescan, so a changed-key card can start a scan directly.
        items(shown, key = { "s_${it.packageName}" }) { s -> SignerCard(s, onRescan) }
        item {
            Text(
                "Admin scope: only plain CA certificates in the user store are checked for network security. App-to-app encryption is outside this scan's scope.",
                color = CMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

// Opens the settings screen of the first queued item and marks the flow as waiting; clears the flag when nothing is left.
private fun openNext(queue: MutableList<CleanItem>, ctx: Context, setWaiting: (Boolean) -> Unit) {
    // An empty queue only clears waiting, so a Next or Retry that races with a final Skip opens
    // nothing.
    if (queue.isEmpty()) { setWaiting(false); return }
    // waiting is set before the screen is launched, so it is already true when the activity
    // resumes from it; otherwise the observer would ignore the return and the queue would stall.
    setWaiting(true)
    queue.first().open(ctx)
}

internal fun openNext(queue: MutableList<CleanItem>, ctx: Context, waiting: MutableState<Boolean>) = openNext(queue, ctx) { waiting.value = it }

@Composable private fun Section(s: String) =
    Text(s, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))

@Composable internal fun Badge(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp))
}

/**
 * Every user CA gets the red bar and the interception warning, whatever its dates. The expired and
 * not-yet-valid lines are added only when those flags are set.
 */
@Composable internal fun CaCard(cert: CaCert) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.Top) {
        Box(Modifier.width(4.dp).height(48.dp).background(CRed, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(cert.name, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text("⚠ Possible traffic interception: a user-installed CA can decrypt HTTPS for apps that trust user certificates.", color = CRed, fontSize = 12.sp)
            if (cert.expired) Text("Expired ${SecurityScanner.day(cert.notAfter)}", color = CRed, fontSize = 12.sp)
            if (cert.notYetValid) Text("Not valid until ${SecurityScanner.day(cert.notBefore)}", color = CRed, fontSize = 12.sp)
            Text("Subject: ${cert.subject}", color = CMuted, fontSize = 11.sp)
            Text("Issuer: ${cert.issuer}", color = CMuted, fontSize = 11.sp)
            Text("Valid ${SecurityScanner.day(cert.notBefore)} → ${SecurityScanner.day(cert.notAfter)}", color = CMuted, fontSize = 11.sp)
            Text("SHA-256 ${cert.sha256}", color = CMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // Only opens the trusted credentials screen; the user removes the certificate there,
            // and nothing here rescans afterwards.
            TextButton(onClick = { ctx.openTrustedCredentials() }) { Text("Remove CA…") }
        }
    }
}

@Composable internal fun SignerCard(audit: SignerAudit, onRescan: () -> Unit) {
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth().background(CCard, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalAlignment = Alignment.Top) {
        // The bar colour follows the audit's severity. The verified chip beside the label is
        // independent of that colour.
        Box(Modifier.width(4.dp).height(40.dp).background(audit.severity.color(), RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(audit.label, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (audit.verified) { Spacer(Modifier.width(6.dp)); Text("✓ Verified", color = Color.Black, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(CGreen, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) }
            }
            Text(audit.packageName, color = CMuted, fontSize = 11.sp)
            // Exhaustive over Baseline, so adding a state forces a new label here. Only CHANGED
            // also turns the line red.
            val baselineText = when (audit.baseline) {
                Baseline.NEW -> "Key recorded today (baseline)"
                Baseline.UNCHANGED -> "Key unchanged since first seen"
                Baseline.ROTATED -> "Key rotated officially"
                Baseline.CHANGED -> "KEY CHANGED"
            }
            Text("$baselineText · from ${audit.installer}", color = if (audit.baseline == Baseline.CHANGED) CRed else CMuted, fontSize = 12.sp)
            val simple = LocalSimple.current
            // The wording of the reasons depends on the LocalSimple setting read from the
            // composition.
            audit.reasons(simple).forEach { Text("• $it", color = CMuted, fontSize = 12.sp) }
            // One line per signing certificate, because an app can carry several digests.
            audit.sha256.forEach { Text("SHA-256 ${CertAuditor.short(it)}…", color = CMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
            // Old digests appear only for a changed key that has a recorded previous set. The
            // trailing ellipsis is appended once, after the joined list.
            if (audit.baseline == Baseline.CHANGED && audit.previousSha256.isNotEmpty())
                Text("Was ${audit.previousSha256.joinToString { CertAuditor.short(it) } + "…"}", color = CMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            // Only the first certificate subject is shown, even when there are several.
            if (audit.subjects.isNotEmpty()) Text(audit.subjects.first(), color = CMuted, fontSize = 10.sp)
            Row {
                TextButton(onClick = { ctx.appSettings(audit.packageName) }) { Text("⚙ App settings") }
                // Uninstall is offered only for non-system apps. Rescan appears only on
                // changed-key cards, so the user can confirm a change after acting on it.
                if (!audit.system) TextButton(onClick = { ctx.uninstall(audit.packageName) }) { Text("🗑 Uninstall") }
                if (audit.baseline == Baseline.CHANGED) TextButton(onClick = onRescan) { Text("Rescan") }
            }
        }
    }
}
