/*
 * Scans the device through SecurityScanner, compares the installed packages with the set saved in
 * the "watchdog" SharedPreferences, and posts notifications for newly seen packages, certificate
 * issues and a rise in the high-risk count. doWork reads the stored state, scans, sends
 * notifications, and only then writes the new package set, time, score and high count in one
 * apply, so every comparison uses the previous run's values. schedule keeps a single 12-hour
 * periodic job, and runNow replaces any pending on-demand run. notifyCertIssues keeps its own set
 * of already-alerted packages in the same file, so each signer change is announced only once.
 */
package com.telteren.watchdog

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background worker: runs a scan every ~12h, keeps a rolling baseline of known
 * packages, notifies about (a) genuinely NEW app installs and (b) a rise in the
 * high-risk count. Can also be run on demand via runNow.
 */
class SecurityScanWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val prefs: SharedPreferences = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val report = SecurityScanner(applicationContext).scan()
        val currentPkgs = report.apps.map { it.packageName }.toSet()

        // A null set means the key was never written, so the first run only records the baseline.
        // A stored but empty set is non-null, so every scanned app would count as new.
        val known = prefs.getStringSet(KEY_KNOWN, null)
        if (known != null) {
            // First-run already happened (baseline exists). Alert on new installs only.
            report.apps
                .filter { it.packageName !in known }
                .forEach { app ->
                    val title = if (app.risk >= 3) "Review new app: ${app.label}"
                    else "New app found: ${app.label}"
                    // The reasons wording depends on the simple-mode setting, and an app with no
                    // reasons still gets a one-line body.
                    val reasons = app.reasons(Prefs.simple(applicationContext)).ifEmpty { listOf("No red flags found.") }
                    val body = reasons.joinToString("\n")
                    // The id is the package name's hashCode, so a later alert for the same package
                    // replaces the earlier one.
                    Notify.send(applicationContext, "install_alerts",
                        app.packageName.hashCode(), title, body)
                }
        }
        // (else: silent baseline on first run)

        // Alert on signer changes and new user-installed CAs.
        notifyCertIssues(applicationContext, report)

        // The default of 0 means any high count above zero alerts on the first run. For example,
        // with a stored 2, a count of 3 alerts and a count of 2 stays silent. A drop to 1 is
        // stored, so a later 2 alerts again.
        val lastHigh = prefs.getInt(KEY_HIGH, 0)
        if (report.high > lastHigh) {
            // The fixed id 1001 makes each new score notification replace the previous one.
            Notify.send(applicationContext, "scan_results", 1001,
                "Security Score ${report.score}/100",
                "${report.high} high-risk item(s) need your attention. Open Watchdog to review.")
        }

        // This is written after all notifications, so a scan that throws earlier leaves the old
        // baseline in place.
        prefs.edit()
            .putStringSet(KEY_KNOWN, currentPkgs)
            .putLong(KEY_LAST, report.time)
            .putInt(KEY_SCORE, report.score)
            .putInt(KEY_HIGH, report.high)
            .apply()
        return Result.success()
    }

    companion object {
        const val PREFS = "watchdog"
        const val KEY_KNOWN = "known_packages"
        const val KEY_LAST = "last_scan"
        const val KEY_SCORE = "last_score"
        const val KEY_HIGH = "last_high"
        private const val NAME = "watchdog_periodic_scan"

        fun schedule(ctx: Context) {
            // The job runs every 12 hours and only when the battery is not low.
            val req = PeriodicWorkRequestBuilder<SecurityScanWorker>(12, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
                .build()
            // KEEP leaves an existing schedule untouched, so calling this repeatedly does not
            // restart the timer.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        fun runNow(ctx: Context) {
            val req = OneTimeWorkRequestBuilder<SecurityScanWorker>().build()
            // REPLACE cancels any pending or running "watchdog_now" request in favour of this one.
            WorkManager.getInstance(ctx)
                .enqueueUniqueWork("watchdog_now", ExistingWorkPolicy.REPLACE, req)
        }
        /**
         * This holds the package names whose certificate change has already been notified.
         */
        private const val KEY_ALERTED = "cert_alerted" // cert changes already notified (avoid repeats)

        fun notifyCertChange(ctx: Context, s: SignerAudit) {
            val simple = Prefs.simple(ctx)
            val title = if (simple) "🚨 ${s.label}: ID badge changed"
                        else "🚨 Signing key changed: ${s.label}"
            val body = if (simple)
                "This app's ID badge changed — it may not be the real app. " +
                "Open Watchdog > Certs to remove it, or tap Trust new key if you expected this."
            else
                "${s.label} is now signed by a different certificate than the one Watchdog " +
                "recorded (was ${s.previousSha256.joinToString { CertAuditor.short(it) }}…, " +
                "now ${s.sha256.joinToString { CertAuditor.short(it) }}…). This can mean a " +
                "tampered or repackaged app. Open Watchdog > Certs to review."
            // The "cert_" prefix gives an id different from the install alert, which hashes the
            // bare package name.
            Notify.send(ctx, "cert_alerts", "cert_${s.packageName}".hashCode(), title, body)
        }

        fun notifyCertIssues(ctx: Context, r: ScanReport) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The set is copied because the set returned by SharedPreferences must not be modified
            // in place.
            val alerted = prefs.getStringSet(KEY_ALERTED, emptySet())!!.toMutableSet()
            for (s in r.certChanged) {
                if (s.packageName in alerted) continue
                notifyCertChange(ctx, s)
            }
            // Keep the set pruned to current issues, then add the new ones.
            val current = r.certChanged.map { it.packageName }.toSet()
            // For example, with alerted {a,b} and current {b,c}, the result is {b,c}. Package a
            // drops out, so a later change to a alerts again, and c is marked after being notified
            // above.
            alerted.retainAll(current); alerted.addAll(current)
            prefs.edit().putStringSet(KEY_ALERTED, alerted).apply()

            // New user-installed CAs.
            val newCas = CertAuditor(ctx).newUserCas(r.ca)
            for (ca in newCas) {
                // Hashing the CA fingerprint gives each CA a stable id, so repeat alerts for it
                // replace one another.
                val hash = "ca_${ca.sha256}".hashCode()
                val title = if (Prefs.simple(ctx))
                    "⚠️ Extra security pass added: ${ca.name}"
                else "⚠️ New CA certificate installed: ${ca.name}"
                val body = if (Prefs.simple(ctx))
                    "Someone added a pass that can let them read your private web traffic. " +
                    "Remove it unless your work or school added it. Open Watchdog > Certs."
                else
                    "A user-installed certificate authority can let someone read your encrypted " +
                    "traffic. Remove it unless your work or school installed it. Open Watchdog > Certs."
                Notify.send(ctx, "cert_alerts", hash, title, body)
            }
        }
    }
}
