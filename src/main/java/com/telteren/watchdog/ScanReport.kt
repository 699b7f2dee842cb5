/*
 * Holds the results of one device scan (device details, a score, findings, per-app audits, a CA
 * report and signer audits) and derives filtered, sorted views from them. Each derived property
 * has no backing field, so it is recomputed from the lists on every read and never cached.
 */
package com.telteren.watchdog

data class ScanReport(
    val time: Long,
    val model: String,
    val android: String,
    val patch: String,
    val score: Int,
    val findings: List<Finding>,
    val apps: List<AppAudit>,
    val ca: CaReport = CaReport(emptyList(), 0, 0),
    val signers: List<SignerAudit> = emptyList(),
) {
    /**
     * Keeps apps with risk 3 or more, highest first; for example, risks 2, 5 and 3 yield 5 then 3.
     */
    val flagged get() = apps.filter { it.risk >= 3 }.sortedByDescending { it.risk }
    val high get() = findings.count { it.severity == Severity.HIGH }
    val warn get() = findings.count { it.severity == Severity.WARN }
    val stalkerware get() = apps.filter { it.stalkerScore >= 4 }.sortedByDescending { it.stalkerScore }
    val hiddenApps get() = apps.filter { it.hidden }
    val sideloadedApps get() = apps.filter { it.sideloaded }
    /**
     * Ties on overlay are broken by overlaySeverity, with later enum constants first.
     */
    val overlayApps get() = apps.filter { it.overlayRequested }.sortedWith(compareByDescending<AppAudit> { it.overlay }.thenByDescending { it.overlaySeverity.ordinal })
    val smsApps get() = apps.filter { it.smsAudited }.sortedByDescending { it.smsSeverity.ordinal }
    val locationApps get() = apps.filter { it.fineLocation || it.backgroundLocation }.sortedByDescending { it.locationSeverity.ordinal }
    val accessibilityApps get() = apps.filter { it.accessibility }
    val debugSigners get() = signers.filter { it.debug || it.testKey || it.debuggable }.sortedByDescending { it.debugSeverity.ordinal }
    /**
     * Takes non-system signers at INFO or above, plus any signer whose baseline CHANGED, system
     * ones included.
     */
    val certIssues get() = signers.filter { (!it.system && it.severity >= Severity.INFO) || it.baseline == Baseline.CHANGED }
    val certChanged get() = signers.filter { it.baseline == Baseline.CHANGED }
    val certRotated get() = signers.filter { it.baseline == Baseline.ROTATED }
    /**
     * Keeps only findings at WARN or above that carry a fix.
     */
    val fixable get() = findings.filter { it.severity >= Severity.WARN && it.fix != null }
}
