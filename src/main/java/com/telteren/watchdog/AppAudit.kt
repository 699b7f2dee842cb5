/*
 * AppAudit holds one audited app's stored signals and scores and turns them into severities and
 * reason text. Each severity property is a getter with no backing field, so it recomputes from the
 * stored flags through RiskMath, CheckLogic or LocationLogic on every read. Every text method
 * takes a simple flag that picks plain wording or technical wording. reasons() builds the full
 * list by calling sourceText, locationReason and stalkerCaps.
 */
package com.telteren.watchdog

/**
 * risk and stalkerScore arrive already computed and are only mapped to levels here, so changing a
 * flag through copy() leaves both scores unchanged.
 */
data class AppAudit(
    val packageName: String,
    val label: String,
    val installer: String,
    val initiatingInstaller: String?,
    val sideloaded: Boolean,
    val hidden: Boolean,
    val deviceAdmin: Boolean,
    val accessibility: Boolean,
    val notificationListener: Boolean,
    val vpnProvider: Boolean,
    val overlayRequested: Boolean,
    val overlay: Boolean,
    val canInstallApps: Boolean,
    val defaultSms: Boolean,
    val defaultDialer: Boolean,
    val smsRequested: List<String>,
    val smsGranted: List<String>,
    val fineLocation: Boolean,
    val backgroundLocation: Boolean,
    val locationExpected: Boolean,
    val debugSigned: Boolean,
    val debuggable: Boolean,
    val signerChanged: Boolean,
    val riskyPermissions: List<String>,
    val installedAt: Long,
    val risk: Int,
    val stalkerScore: Int
) {
    val severity: Severity get() = RiskMath.riskLevel(risk)

    /**
     * A default SMS app is expected to hold SMS permissions, so it is never audited here and
     * reasons() reports it on its own line instead.
     */
    val smsAudited: Boolean get() = !defaultSms && smsRequested.isNotEmpty()

    val smsSeverity: Severity
        get() = if (smsAudited) CheckLogic.sms(smsGranted.isNotEmpty(), sideloaded) else Severity.OK

    val overlaySeverity: Severity
        get() = if (overlayRequested) CheckLogic.overlay(overlay, sideloaded, accessibility) else Severity.OK

    val locationSeverity: Severity
        get() = LocationLogic.severity(fineLocation, backgroundLocation, locationExpected, sideloaded)

    /**
     * The three privileged services are collapsed into one boolean, so CheckLogic.hidden cannot
     * tell which of them is present.
     */
    val hiddenSeverity: Severity
        get() = if (hidden) CheckLogic.hidden(sideloaded, accessibility || deviceAdmin || notificationListener) else Severity.OK

    val accessibilitySeverity: Severity
        get() = if (accessibility) CheckLogic.accessibility(sideloaded) else Severity.OK

    val debugSeverity: Severity
        get() = CheckLogic.debug(debugSigned, debuggable, false)

    /**
     * signalsOf runs again on each access, and stalkerCaps reads this property, so every read of
     * stalkerCaps rebuilds the signals.
     */
    val signals: AppSignals get() = signalsOf(this)

    val stalkerCaps: List<String> get() = RiskMath.stalkerCaps(signals)

    /**
     * This level comes from the stored stalkerScore, not from the stalkerCaps list.
     */
    val stalkerLevel: Severity get() = RiskMath.stalkerLevel(stalkerScore)

    /** Wording for where this app came from. Uses the installer, falling back to the
     *  initiating installer when the installer is "unknown". */
    fun sourceText(simple: Boolean): String {
        // takeIf yields null only for the exact string "unknown", so the elvis operator falls back
        // to initiatingInstaller just then, which may itself be null. Any other installer value is
        // used even when an initiating installer is present.
        val store = InstallSource.storeName(
            installer.takeIf { it != "unknown" } ?: initiatingInstaller
        )
        return if (simple) "Not from an app store. It came from $store."
        else "Installed outside a recognized app store (installer: $store)"
    }

    /** Ordered SMS access lines, one per requested SMS permission, each marked as granted
     *  or only requested. Empty when SMS isn't audited for this app. */
    fun smsReasons(simple: Boolean): List<String> {
        val l = mutableListOf<String>()
        // An app that isn't audited gets an empty list, not a null.
        if (!smsAudited) return l
        val granted = smsGranted.toSet()
        fun req(p: String, simpleText: String, fullText: String) {
            // Output order is fixed by the call order below, not by the order of smsRequested.
            // Names are matched as bare strings such as "READ_SMS", so both lists must hold that
            // form.
            if (p !in smsRequested) return
            val status = if (p in granted) (if (simple) "allowed" else "granted")
                         else (if (simple) "asked, not allowed" else "requested only")
            l += if (simple) "$simpleText ($status)" else "$fullText: $status"
        }
        // Example in full mode: with READ_SMS and SEND_SMS requested and only READ_SMS granted,
        // the result is ["READ_SMS: granted", "SEND_SMS: requested only"].
        req("READ_SMS", "Can read your texts, including login codes", "READ_SMS")
        req("RECEIVE_SMS", "Can see texts the moment they arrive, including login codes", "RECEIVE_SMS")
        req("SEND_SMS", "Can send texts from your number (can cost money or spread scams)", "SEND_SMS")
        req("RECEIVE_MMS", "Can see picture messages as they arrive", "RECEIVE_MMS")
        req("RECEIVE_WAP_PUSH", "Can receive hidden carrier/push messages", "RECEIVE_WAP_PUSH")
        return l
    }

    /** The location reason, or null when there's nothing to flag. Background location takes
     *  precedence, so when both are granted only the background one is reported. */
    fun locationReason(simple: Boolean): String? = when {
        // Branch order matters. Background location is reported even when location is expected,
        // while fine location with expected location falls through to null.
        backgroundLocation && !locationExpected ->
            if (simple) "Can track where you are even when closed, and it doesn't look like it needs to"
            else "Background location granted; app type doesn't suggest it needs location"
        backgroundLocation -> if (simple) "Can track where you are even when closed" else "Background location granted"
        fineLocation && !locationExpected ->
            if (simple) "Knows your exact location, and it doesn't look like it needs to"
            else "Precise location granted; app type doesn't suggest it needs it"
        else -> null
    }

    /** Plain-English reasons for this app's flags. SMS and location permissions are left out of
     *  the generic permission line since they are reported by their own lines. */
    fun reasons(simple: Boolean = false): List<String> {
        // The order of these additions is the order in which reasons are displayed.
        val r = mutableListOf<String>()
        if (signerChanged) r += if (simple) "This app's ID badge changed — it may not be the real app" else "Signing certificate changed since first seen"
        if (debugSigned) r += if (simple) "Has an unfinished test-version badge" else "Signed with an Android debug certificate"
        if (debuggable) r += if (simple) "Left in test mode, so others can look inside it" else "Debuggable build (FLAG_DEBUGGABLE)"
        // sourceText is only reached for sideloaded apps, and its wording assumes that.
        if (sideloaded) r += sourceText(simple)
        if (deviceAdmin) r += if (simple) "Has phone-control access: can lock or wipe the phone" else "Device administrator: can lock or wipe the phone"
        if (accessibility) r += if (simple) "Can see your screen and tap for you" else "Accessibility service ON: can read your screen and tap for you"
        if (notificationListener) r += if (simple) "Reads all your notifications, including login codes" else "Reads all your notifications (including 2FA codes)"
        if (hidden) r += if (simple) "Has no icon on your home screen" else "No launcher (MAIN/LAUNCHER) activity: hidden from the app drawer"
        if (vpnProvider) r += if (simple) "Can route all your internet traffic" else "Can route your internet traffic (VPN)"
        if (overlay) r += if (simple) "Can draw on top of other apps (used for fake login screens)" else "SYSTEM_ALERT_WINDOW granted: can draw over other apps"
        if (canInstallApps) r += if (simple) "Can install other apps" else "Can install other apps (REQUEST_INSTALL_PACKAGES)"
        if (defaultSms) r += if (simple) "Is your main texting app" else "Is your default SMS app"
        if (defaultDialer) r += if (simple) "Is your main phone app" else "Is your default phone app"
        // In full mode the granted names are joined with ", ", the default separator of
        // joinToString.
        if (smsAudited && smsGranted.isNotEmpty()) r += if (simple) "Can read or send your texts, including login codes" else "SMS permissions granted: ${smsGranted.joinToString()}"
        locationReason(simple)?.let { r += it }
        // The list holds RISKY's labels. The prefix check is case sensitive and the location check
        // is not. Example: "SMS read" and "Precise location" are dropped and "Camera" is kept.
        val other = riskyPermissions.filterNot { it.startsWith("SMS") || it.contains("location", ignoreCase = true) }
        if (other.isNotEmpty()) r += (if (simple) "Allowed: " else "Granted: ") +
            (if (simple) other.joinToString(", ").lowercase() else other.joinToString(", "))
        // The threshold is inclusive, so a score of 4 is listed and 3 is not. In simple mode each
        // capability is passed through Plain.simplify before joining with " + ".
        if (stalkerScore >= 4) r += if (simple) "Spy-app pattern $stalkerScore/10: ${stalkerCaps.joinToString(" + ") { Plain.simplify(it) }}" else "Stalkerware pattern score $stalkerScore/10 (${stalkerCaps.joinToString(" + ")})"
        return r
    }

}
