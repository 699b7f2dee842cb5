/*
 * Collects one app's signing-certificate findings and turns them into a verdict and readable
 * reasons. The stored fields are raw facts, and the computed properties combine them. verified
 * requires a Play install, an UNCHANGED baseline and no debug or test signals, while severity
 * ranks those signals. reasons walks the same flags in a fixed order and picks parent or technical
 * wording for each line.
 */
package com.telteren.watchdog

/**
 * Findings from the app's digital ID badge (its signing certificates).
 */
data class SignerAudit(
    val packageName: String,
    val label: String,
    val system: Boolean,
    val installer: String,
    val sha256: List<String>,
    val subjects: List<String>,
    val notAfter: Long,
    val debug: Boolean,
    val testKey: Boolean,
    val expired: Boolean,
    val multipleSigners: Boolean,
    val rotationHistory: Int,
    val baseline: Baseline,
    val previousSha256: List<String>,
    val debuggable: Boolean = false,   // FLAG_DEBUGGABLE
    val versionCode: Long = 0L,
    val firstSeen: Long = 0L,
) {
    /**
     * Exact match on the installer package; any other or empty installer string gives false, so
     * verified is false too.
     */
    val playInstalled get() = installer == "com.android.vending"
    // An app is truly "verified" only when it is from the Play Store AND its identity is
    // unchanged — a green check must mean something.
    val verified get() = playInstalled && baseline == Baseline.UNCHANGED && !debug && !testKey && !debuggable

    /** Debug-cert / debuggable tiers, eased for system apps; decided by [CheckLogic.debug]. */
    val debugSeverity get() = CheckLogic.debug(debug || testKey, debuggable, system)

    /**
     * The first matching branch wins, so a CHANGED baseline is HIGH even with debug flags. Expired
     * or multiple signers only count when nothing above matched; for example, an expired app with
     * a non-OK debug tier reports that tier.
     */
    val severity: Severity get() = when {
        baseline == Baseline.CHANGED -> Severity.HIGH
        debugSeverity != Severity.OK -> debugSeverity
        expired || multipleSigners -> Severity.INFO
        else -> Severity.OK
    }

    /** Plain-English reasons. simple = parent wording. */
    fun reasons(simple: Boolean = false): List<String> = buildList {
        if (baseline == Baseline.CHANGED)
            add(if (simple) "This app's ID badge changed — it may not be the real app." else "Signing certificate CHANGED since Watchdog first saw this app. A different developer key can mean a tampered or repackaged app.")
        // ROTATED adds a reason but no severity branch matches it, so a rotated app with no other
        // flags stays OK.
        if (baseline == Baseline.ROTATED)
            add(if (simple) "The maker officially renewed the app's ID badge (normal)." else "Developer rotated to a new key through Android's official key-rotation lineage (normal).")
        if (debug) add(if (simple) "Has an unfinished test-version badge. Real store apps never do." else "Signed with an Android debug certificate (never used for genuine store releases)")
        if (testKey) add(if (simple) "Signed with a public test badge anyone can copy." else "Signed with a public AOSP test key (anyone can sign with it)")
        if (debuggable) add(if (simple) (if (system) "A built-in app is left in test mode. This is a phone software problem." else "Left in test mode, so other tools can look inside it.") else (if (system) "System app is debuggable (FLAG_DEBUGGABLE): device build issue" else "App is debuggable (FLAG_DEBUGGABLE): its memory and data can be inspected over debugging"))
        if (expired) add(if (simple) "Its ID badge has expired (often an old, unmaintained app)." else "Signing certificate has expired (Android allows it, but it often means an old or unmaintained build)")
        // The count comes from the sha256 list size, not from a stored number.
        if (multipleSigners) add(if (simple) "Has ${sha256.size} ID badges." else "Signed by ${sha256.size} certificates")
        if (rotationHistory > 0) add(if (simple) "Badge renewed $rotationHistory time(s) before." else "Key rotation history: $rotationHistory earlier certificate(s)")
    }
}
