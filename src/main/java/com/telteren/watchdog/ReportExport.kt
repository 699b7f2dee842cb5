/*
 * Turns a ScanReport into a plain-text report and hands it to Android's share chooser. text writes
 * the report's sections in a fixed order. Each section gets a "== ... ==" header, one line per
 * item with indented detail lines, and a trailing blank line. Several sections print a fixed
 * placeholder when their list is empty. share builds the text once, caps its length, and sends it
 * through an ACTION_SEND chooser. Both functions only read the report and keep no state between
 * calls.
 */
package com.telteren.watchdog

import android.content.Context
import android.content.Intent

/** Exports the full scan report as readable plain text for sharing. */
object ReportExport {

    fun text(r: ScanReport): String = buildString {
        appendLine("WATCHDOG SECURITY REPORT")
        appendLine("Generated ${SecurityScanner.fmt(r.time)}")
        appendLine("${r.model} · Android ${r.android} · security patch ${r.patch}")
        appendLine("Security Score: ${r.score}/100")
        appendLine()

        appendLine("== FINDINGS ==")
        r.findings.forEach { f ->
            appendLine("[${f.severity}] ${f.title}")
            // Multi-line details are split so every line gets the four-space indent. An empty
            // detail still yields one line, because "".lines() is [""], so it prints a bare
            // indented line.
            f.detail.lines().forEach { appendLine("    $it") }
            f.packageName?.let { appendLine("    package: $it") }
        }
        appendLine()

        appendLine("== CA CERTIFICATES ==")
        // The expired suffix appears only for a positive count, for example "System CAs: 140 (2
        // expired)".
        appendLine("System CAs: ${r.ca.systemCount}" +
            if (r.ca.systemExpired > 0) " (${r.ca.systemExpired} expired)" else "")
        appendLine("User-installed CAs: ${r.ca.userCas.size}")
        r.ca.userCas.forEach { c ->
            appendLine("  - ${c.name}")
            appendLine("    subject: ${c.subject}")
            appendLine("    issuer:  ${c.issuer}")
            appendLine("    valid:   ${SecurityScanner.day(c.notBefore)} to ${SecurityScanner.day(c.notAfter)}" +
                when {
                    c.expired -> " (EXPIRED)"
                    c.notYetValid -> " (NOT YET VALID)"
                    else -> ""
                })
            appendLine("    sha256:  ${c.sha256}")
        }
        appendLine()

        val stalkerware = r.stalkerware
        appendLine("== STALKERWARE CHECK ==")
        if (stalkerware.isEmpty()) appendLine("No app combines the stalkerware capability pattern.")
        else stalkerware.forEach {
            appendLine("  - ${it.label} (${it.packageName}) score ${it.stalkerScore}/10: ${it.stalkerCaps.joinToString(" + ")}")
        }
        appendLine()

        appendLine("== APP SIGNING CERTIFICATES ==")
        // The changed count comes from certChanged, a separate list, so it need not match how many
        // signers are listed below.
        appendLine("Apps checked: ${r.signers.size} (${r.signers.count { !it.system }} user-installed) · verified: ${r.signers.count { it.verified }} · changed: ${r.certChanged.size}")
        // An app is listed if its severity is at least INFO, or if its baseline is CHANGED
        // whatever its severity.
        r.signers.filter { it.severity >= Severity.INFO || it.baseline == Baseline.CHANGED }.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}) [${app.severity}]")
            app.reasons().forEach { appendLine("    $it") }
            app.sha256.forEach { appendLine("    sha256: $it") }
        }
        appendLine()

        appendLine("== SIGNATURE MONITORING ==")
        appendLine("Signer changes: ${r.certChanged.size} · official v3 rotations: ${r.certRotated.size}")
        r.certChanged.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}) was ${app.previousSha256.joinToString()} now ${app.sha256.joinToString()}")
        }
        appendLine()

        appendLine("== DEBUG BUILDS ==")
        // Unlike the stalkerware section this uses no else, but the forEach over an empty list
        // prints nothing, so the placeholder and the entries never both appear.
        if (r.debugSigners.isEmpty()) appendLine("None.")
        r.debugSigners.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}) [${app.debugSeverity}]${if (app.system) " system app: device build issue" else ""}${if (app.debug) " debug-signed" else ""}${if (app.testKey) " test-key" else ""}${if (app.debuggable) " debuggable" else ""}")
        }
        appendLine()

        appendLine("== OVERLAY (draw over other apps) ==")
        if (r.overlayApps.isEmpty()) appendLine("No app requests it.")
        r.overlayApps.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}): ${if (app.overlay) "granted" else "requested only"} [${app.overlaySeverity}]")
        }
        appendLine()

        appendLine("== SMS ACCESS (non-default apps) ==")
        if (r.smsApps.isEmpty()) appendLine("Only the default SMS app.")
        r.smsApps.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}): requested ${app.smsRequested.joinToString()}; granted ${app.smsGranted.joinToString().ifEmpty { "none" }} [${app.smsSeverity}]")
        }
        appendLine()

        appendLine("== LOCATION ==")
        val locationApps = r.locationApps.filter { it.locationSeverity >= Severity.INFO }
        // The emptiness test uses the filtered list, so when every location app is below INFO the
        // placeholder is printed.
        if (locationApps.isEmpty()) appendLine("No background or unexpected precise location.")
        locationApps.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}): ${app.locationReason(false)} [${app.locationSeverity}]")
        }
        appendLine()

        appendLine("== ACCESSIBILITY SERVICES ==")
        if (r.accessibilityApps.isEmpty()) appendLine("None enabled.")
        r.accessibilityApps.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}) [${app.accessibilitySeverity}]")
        }
        appendLine()

        appendLine("== HIDDEN APPS (no launcher icon) ==")
        if (r.hiddenApps.isEmpty()) appendLine("None.")
        r.hiddenApps.forEach { app ->
            appendLine("  - ${app.label} (${app.packageName}) [${app.hiddenSeverity}]")
        }
        appendLine()

        appendLine("== SIDELOADED APPS ==")
        if (r.sideloadedApps.isEmpty()) appendLine("None.")
        // The installer is resolved the same way here and in the apps section below.
        r.sideloadedApps.forEach { app ->
            // An "unknown" installer falls back to the initiating installer.
            val store = InstallSource.storeName(app.installer.takeIf { it != "unknown" }
                ?: app.initiatingInstaller)
            appendLine("  - ${app.label} (${app.packageName}) from $store")
        }
        appendLine()

        appendLine("== APPS (${r.apps.size} non-system) ==")
        // The highest risk comes first. sortedByDescending is stable, so apps with equal risk keep
        // their order from r.apps.
        r.apps.sortedByDescending { it.risk }.forEach { app ->
            val store = InstallSource.storeName(app.installer.takeIf { it != "unknown" }
                ?: app.initiatingInstaller)
            appendLine("  - ${app.label} (${app.packageName}) risk ${app.risk} · from $store")
            app.reasons().forEach { appendLine("    • $it") }
        }
        appendLine()
        // The footer is always appended, even when every section is empty.
        appendLine("Watchdog runs fully offline. This report was created on the device and contains no data that was sent anywhere.")
        appendLine("A warning means review it, not that it's malware.")
    }

    fun share(ctx: Context, r: ScanReport) {
        // The report goes as inline text in EXTRA_TEXT, and the subject carries only the report's
        // day.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Watchdog security report ${SecurityScanner.day(r.time)}")
            .putExtra(Intent.EXTRA_TEXT, text(r).take(300_000))
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an Activity
            // context.
            ctx.startActivity(Intent.createChooser(intent, "Share scan report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
        }
    }
}
