/*
 * Runs a one-shot Android security survey and turns the results into a ScanReport made of Finding
 * entries. scan() first runs device-wide checks, each wrapped in safe: patch level, screen lock,
 * encryption, debugging, build keys, Play Protect and network. It then gets CA and signer data
 * from CertAuditor, feeds the signer results into auditApps, and derives per-app, capability and
 * certificate findings from the resulting AppAudit list. auditApps collects device-wide package
 * sets once, then passes them to the PackageInfo.audit extension for each installed package. The
 * remaining public methods reuse the auditor for single apps, package subsets, storage stats and
 * usage-access status.
 */
package com.telteren.watchdog

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.app.usage.StorageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.storage.StorageManager
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Derive the feature signals from an audit row. */
fun signalsOf(a: AppAudit) = AppSignals(
    a.sideloaded,
    a.hidden,
    a.deviceAdmin,
    a.accessibility,
    a.notificationListener,
    a.vpnProvider,
    a.overlay,
    a.canInstallApps,
    a.defaultSms || a.defaultDialer,
    a.smsAudited && a.smsGranted.isNotEmpty(),
    a.backgroundLocation,
    a.fineLocation && !a.locationExpected,
    a.riskyPermissions.any { it == "Call log" || it == "Microphone" },
    a.signerChanged,
    a.debugSigned,
    a.debuggable,
    a.riskyPermissions.size,
)

/**
 * Holds only the Context and its PackageManager, and nothing is cached between calls. Every scan
 * or auditApps call queries the system again, so each report reflects the moment it was built.
 */
class SecurityScanner(private val context: Context) {

    /**
     * Fetched once and shared by package listing, label loading, intent queries and install-source
     * lookups.
     */
    private val pm: PackageManager = context.packageManager

    companion object {
        /**
         * Refers to the same set object as InstallSource.STORES. Sideload detection in audit calls
         * InstallSource.isStore instead of reading this set.
         */
        val TRUSTED_INSTALLERS: Set<String> = InstallSource.STORES

        /** High-risk runtime permissions and their labels. */
        val RISKY = linkedMapOf(
            Manifest.permission.READ_SMS to "SMS read",
            Manifest.permission.RECEIVE_SMS to "SMS receive",
            Manifest.permission.SEND_SMS to "SMS send",
            Manifest.permission.READ_CALL_LOG to "Call log",
            Manifest.permission.RECORD_AUDIO to "Microphone",
            Manifest.permission.CAMERA to "Camera",
            Manifest.permission.ACCESS_FINE_LOCATION to "Precise location",
            Manifest.permission.ACCESS_BACKGROUND_LOCATION to "Background location",
            Manifest.permission.READ_CONTACTS to "Contacts",
            Manifest.permission.READ_PHONE_STATE to "Phone state",
        )

        /** SMS permission names without the "android.permission." prefix. */
        val SMS_PERMS = listOf("READ_SMS", "SEND_SMS", "RECEIVE_SMS", "RECEIVE_MMS", "RECEIVE_WAP_PUSH")

        /**
         * A new formatter is built on every call, so callers on different threads never share one;
         * SimpleDateFormat instances are not thread-safe. Locale.US keeps month names and AM/PM in
         * English whatever the device language is.
         */
        fun fmt(t: Long) = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date(t))
        /**
         * Uses the same pattern that checkPatch parses, in the default time zone. Because years
         * have four digits, the resulting strings sort lexically in date order.
         */
        fun day(t: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))
    }

    /** Runs one check without letting a single Android limit blank the whole report. */
    private fun safe(out: MutableList<Finding>, block: () -> List<Finding>) {
        // The block's list is added only if the whole block returns. An exception thrown partway
        // through drops any findings that block had already built and records a single INFO
        // instead. Only Exception is caught, so Errors still propagate out of scan.
        try {
            out.addAll(block())
        } catch (e: Exception) {
            // Recording one limitation is more useful than discarding the other results.
            out.add(Finding(Severity.INFO, "Check skipped", "Android blocked one check (${e.javaClass.simpleName}).", null, null, plainTitle = "One check was skipped", plainDetail = "Android didn't allow one of the checks."))
        }
    }

    /**
     * Every check appends to the single list f. The order of the appends decides how findings of
     * equal severity are ordered after the final stable sort: device checks first, then apps,
     * capabilities and certificates.
     */
    fun scan(): ScanReport {
        val f = mutableListOf<Finding>()
        // Checks that return exactly one Finding are wrapped in listOf so that they fit safe's
        // list-returning block.
        safe(f) { listOf(checkPatch()) }
        safe(f) { listOf(checkScreenLock()) }
        safe(f) { listOf(checkEncryption()) }
        safe(f) { checkDeveloperSettings() }
        safe(f) { listOf(checkBuildKeys()) }
        safe(f) { listOf(checkPlayProtect()) }
        safe(f) { checkNetwork() }
        // Run certificate analysis once; a failed signer audit leaves the other checks intact.
        val auditor = CertAuditor(context)
        // The CA report is used twice: it is passed to certFindings and also stored unchanged in
        // the ScanReport.
        val ca = auditor.caAudit()
        // If the signer audit throws, the list is empty. Every app is then audited with a null
        // signer, so its debug/test-key and key-changed flags all come out false.
        val signers = try { auditor.auditAll() } catch (_: Exception) { emptyList() }
        // If two SignerAudit entries share a packageName, associateBy keeps the later one.
        val signerByPackage = signers.associateBy { it.packageName }
        // If auditApps throws, an INFO finding is recorded here and the later steps run on an
        // empty list. That empty list still reaches appCapabilityFindings and the ScanReport's
        // apps field.
        val appAudits = try { auditApps(signerByPackage) } catch (e: Exception) {
            f.add(Finding(Severity.INFO, "App audit limited", "Android blocked part of the app check: ${e.javaClass.simpleName}", category = Category.APPS, plainTitle = "Some app checks were blocked", plainDetail = "Android didn't let Watchdog look at every app this time."))
            emptyList()
        }
        // Only apps with a risk of 3 or more become findings.
        appAudits.filter { it.risk >= 3 }.sortedByDescending { it.risk }.forEach { au ->
            f.add(Finding(au.severity, au.label, au.reasons().joinToString("\n"), au.packageName, Fix.APP_DETAILS, category = Category.APPS, plainTitle = au.label, plainDetail = au.reasons(simple = true).joinToString("\n")))
        }
        // The condition is the exact complement of the filter above. APPS therefore gets either
        // one finding per app scoring 3 or more, or this single OK finding, never both.
        if (appAudits.none { it.risk >= 3 }) f.add(Finding(Severity.OK, "Apps look clean", "No third-party app reached the review threshold.", category = Category.APPS, plainTitle = "Your apps look fine", plainDetail = "No app needs a closer look."))
        // Mobile-surveillance / abuse indicators.
        safe(f) { appCapabilityFindings(appAudits) }
        // Certificate findings come last, so among equal severities they sort after the app
        // findings.
        safe(f) { certFindings(ca, signers) }

        // The timestamp is taken after every check has run, so it marks when the scan finished,
        // not when it started.
        val scannedAt = System.currentTimeMillis()
        // RiskMath.score receives the unsorted severity/category pairs, so its input is the full
        // set of findings, OK and INFO entries included.
        val base = RiskMath.score(f.map { it.severity to it.category })
        // Higher Severity ordinal comes first. sortedByDescending is stable, so findings with the
        // same severity keep the order in which scan added them.
        val sorted = f.sortedByDescending { it.severity.ordinal }

        return ScanReport(
            time = scannedAt,
            model = Build.MANUFACTURER + " " + Build.MODEL,
            android = Build.VERSION.RELEASE, patch = Build.VERSION.SECURITY_PATCH ?: "unknown",
            score = base, findings = sorted,
            apps = appAudits, ca = ca, signers = signers)
    }

    // ---- individual checks ----

    private fun checkPatch(): Finding {
        // A missing patch string yields a WARN here. The report's patch field shows "unknown" in
        // the same case.
        val d = Build.VERSION.SECURITY_PATCH ?: return Finding(Severity.WARN,
            "Security patch unknown", "Check Settings > Software update.", fix = Fix.SYSTEM_UPDATE)
        return try {
            // parse either returns a Date or throws ParseException. A string that cannot be parsed
            // is therefore handled by the catch below.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d)!!
            // Whole days from the patch day's midnight (local time) to now, truncated. For
            // example, 200 days gives HIGH, 120 gives WARN, and exactly 90 or 180 fall into the
            // lower band because both tests are strict. A patch date in the future gives a
            // negative count and reads as current.
            val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.time)
            when {
                days > 180 -> Finding(Severity.HIGH, "Security patch is $days days old",
                    "Patch $d. Install the latest software update.", fix = Fix.SYSTEM_UPDATE)
                days > 90 -> Finding(Severity.WARN, "Security patch is $days days old",
                    "Patch $d. Check for a software update.", fix = Fix.SYSTEM_UPDATE)
                else -> Finding(Severity.OK, "Security patch current", "Patch $d ($days days old).")
            }
        } catch (e: Exception) {
            // Catches the ParseException and the !! failure alike, and reports the raw string that
            // Android gave.
            Finding(Severity.WARN, "Security patch unreadable", "Reported as $d.", fix = Fix.SYSTEM_UPDATE)
        }
    }

    private fun checkScreenLock(): Finding {
        // If KeyguardManager is null, the comparison below is false, so the device is reported as
        // having no secure lock.
        val km = context.getSystemService(KeyguardManager::class.java)
        // isDeviceSecure is true for a PIN, pattern or password, and also for a locked SIM.
        return if (km?.isDeviceSecure == true)
            Finding(Severity.OK, "Screen lock on", "PIN, pattern, password or biometrics set.")
        else
            Finding(Severity.HIGH, "No secure screen lock",
                "Anyone holding the phone can open it. Set a PIN, pattern or password.", fix = Fix.LOCK_SCREEN)
    }

    private fun checkEncryption(): Finding {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // A null DevicePolicyManager makes the subject null. That null, along with statuses not
        // listed here such as UNSUPPORTED or ACTIVATING, falls to the INFO else branch.
        return when (dpm?.storageEncryptionStatus) {
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE,
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER ->
                Finding(Severity.OK, "Storage encrypted", "Your data is encrypted on the device.")
            // Default-key encryption means the storage key is not bound to user credentials, so
            // setting a screen lock is the fix offered.
            DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY ->
                Finding(Severity.WARN, "Encryption uses default key",
                    "Set a screen lock so encryption is tied to your PIN.", fix = Fix.LOCK_SCREEN)
            // Only an explicitly inactive status counts as unencrypted. Unknown values never
            // produce HIGH.
            DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE ->
                Finding(Severity.HIGH, "Storage not encrypted",
                    "Data could be read if the phone is lost.", fix = Fix.SECURITY)
            else -> Finding(Severity.INFO, "Encryption status unknown", "Android didn't report it.", fix = Fix.SECURITY)
        }
    }

    private fun checkDeveloperSettings(): List<Finding> {
        val cr = context.contentResolver
        val out = mutableListOf<Finding>()
        // A setting counts as on only when it reads exactly 1. A missing key (default 0), any
        // other value, and any read failure all count as off.
        fun isOn(k: String) = try { Settings.Global.getInt(cr, k, 0) == 1 } catch (_: Exception) { false }
        val adb = isOn("adb_enabled")
        val wadb = isOn("adb_wifi_enabled")
        val dev = isOn("development_settings_enabled")
        // Wireless debugging is tested on its own, so it can be reported together with USB
        // debugging.
        if (wadb) out.add(Finding(Severity.HIGH, "Wireless debugging ON",
            "Anyone paired on your Wi-Fi can control the phone. Turn off in Developer options.",
            fix = Fix.DEV_OPTIONS))
        // Developer options is reported only when USB debugging is off. For example, adb=0,
        // wadb=1, dev=1 gives HIGH wireless plus INFO developer options, while adb=1, dev=1 gives
        // only the USB WARN.
        if (adb) out.add(Finding(Severity.WARN, "USB debugging ON",
            "Turn off in Developer options when you're not using it.", fix = Fix.DEV_OPTIONS))
        else if (dev) out.add(Finding(Severity.INFO, "Developer options enabled",
            "Fine if you use them; otherwise turn them off.", fix = Fix.DEV_OPTIONS))
        // OK is added only when nothing else was. A device with developer options on but no
        // debugging gets the INFO alone, without "Debugging off".
        if (out.isEmpty()) out.add(Finding(Severity.OK, "Debugging off", "USB and wireless debugging are disabled."))
        return out
    }

    private fun checkBuildKeys(): Finding {
        val tags = Build.TAGS
        // This is a substring test on the comma-separated tag string. A null TAGS counts as
        // release keys.
        return if (tags != null && tags.contains("test-keys"))
            Finding(Severity.WARN, "System built with test keys",
                "This Android build is signed with public test keys (custom ROM or modified firmware).",
                fix = Fix.SYSTEM_UPDATE)
        else Finding(Severity.OK, "Official release keys", "System build is release-signed.")
    }

    private fun checkPlayProtect(): Finding {
        val v = try {
            // -99 is returned both when the key is absent and when reading it throws, so both
            // cases lead to the INFO "Confirm" finding. Only a value of 1 counts as on; 0 or any
            // other value gives WARN.
            Settings.Global.getInt(context.contentResolver, "package_verifier_user_consent", -99)
        } catch (_: Exception) { -99 }
        return when (v) {
            1 -> Finding(Severity.OK, "Play Protect scanning on", "Google checks apps for harmful behavior.",
                fix = Fix.PLAY_PROTECT)
            -99 -> Finding(Severity.INFO, "Confirm Play Protect",
                "Open Play Protect and make sure Scan apps is on.", fix = Fix.PLAY_PROTECT)
            else -> Finding(Severity.WARN, "Play Protect may be off",
                "Open Play Protect > Settings > turn on Scan apps.", fix = Fix.PLAY_PROTECT)
        }
    }

    private fun checkNetwork(): List<Finding> {
        val out = mutableListOf<Finding>()
        val cr = context.contentResolver
        // Private DNS mode and host are read as raw strings. A missing key or a failed read both
        // give null.
        val dnsMode = try { Settings.Global.getString(cr, "private_dns_mode") } catch (_: Exception) { null }
        val dnsHost = try { Settings.Global.getString(cr, "private_dns_specifier") } catch (_: Exception) { null }
        // The when has no else. A null mode or an unlisted value adds nothing here, and a null
        // mode later enables the LinkProperties fallback.
        when (dnsMode) {
            "opportunistic" -> out.add(Finding(Severity.OK, "Private DNS: Automatic",
                "DNS is encrypted when your network supports it."))
            "hostname" -> out.add(Finding(Severity.OK, "Private DNS: ${dnsHost ?: "custom"}",
                "DNS lookups are encrypted to a provider you chose."))
            "off" -> out.add(Finding(Severity.INFO, "Private DNS off",
                "Turn on Private DNS (Automatic or a trusted provider) to encrypt DNS lookups.",
                fix = Fix.PRIVATE_DNS))
        }

        // With no ConnectivityManager, only the DNS findings are returned and the "Network looks
        // normal" tail is skipped.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return out
        // out + Finding returns a new list with the INFO appended. This early return also skips
        // the VPN, proxy and "looks normal" steps.
        val net = cm.activeNetwork ?: return out + Finding(Severity.INFO, "Offline", "Some network checks skipped.")
        // One LinkProperties fetch serves both the HTTP-proxy and Private-DNS checks below.
        val caps = cm.getNetworkCapabilities(net)
        // Either caps or lp may be null. Every use below checks for null, so a null simply means
        // its check adds nothing.
        val lp = cm.getLinkProperties(net)

        // Any network with VPN transport is flagged WARN, whichever app provides it.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
            out.add(Finding(Severity.WARN, "VPN active",
                "All traffic goes through a VPN. Make sure it's one you installed on purpose.", fix = Fix.VPN))

        // The proxy of the active link takes priority. The device-wide default proxy is consulted
        // only when the link has none.
        val proxy = lp?.httpProxy ?: cm.defaultProxy
        // A proxy object with a null or blank host is ignored, so an empty proxy entry is not
        // reported.
        if (proxy != null && !proxy.host.isNullOrBlank())
            out.add(Finding(Severity.HIGH, "Proxy configured",
                "Traffic is routed via ${proxy.host}:${proxy.port}. Remove it unless you set it.", fix = Fix.WIFI))

        // Runs only when the Private DNS setting could not be read. The SDK 28 guard is needed
        // because isPrivateDnsActive and privateDnsServerName exist only from API 28.
        if (dnsMode == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lp != null && lp.isPrivateDnsActive)
            out.add(Finding(Severity.OK, "Private DNS active",
                lp.privateDnsServerName ?: "Automatic"))
        // The comparison uses enum order, so OK and INFO entries such as "Private DNS off" do not
        // block this line. Any VPN or proxy finding does.
        if (out.none { it.severity >= Severity.WARN })
            out.add(Finding(Severity.OK, "Network looks normal", "No proxy or unexpected VPN."))
        return out
    }

    /**
     * Lists at most eight labels and counts the rest. For example, ten apps give the first eight
     * labels plus " +2 more"; eight or fewer give no suffix, and an empty list gives an empty
     * string.
     */
    private fun names(l: List<AppAudit>) = l.take(8).joinToString(", ") { it.label } +
        (if (l.size > 8) " +${l.size - 8} more" else "")

    /**
     * Returns the highest Severity by enum order among the selected values, or OK for an empty
     * list. Every caller here passes a non-empty list.
     */
    private fun worst(l: List<AppAudit>, sev: (AppAudit) -> Severity) =
        l.map(sev).maxOrNull() ?: Severity.OK

    /** Stalkerware = capability combination; each piece alone is normal, together it's spyware. */
    private fun appCapabilityFindings(apps: List<AppAudit>): List<Finding> {
        // Works only from fields already computed on each AppAudit and makes no system calls.
        // Stalkerware, overlay, SMS, location and accessibility each produce either a problem
        // finding or an OK finding. Hidden, sideloaded, default-app and install sections add
        // nothing when they are empty.
        val out = mutableListOf<Finding>()
        // The threshold is 4 on the stalker score. The severity of each finding comes from the
        // app's stalkerLevel, not from a fixed value.
        val stalker = apps.filter { it.stalkerScore >= 4 }
        // Apps with higher stalker scores are reported first, so within equal stalkerLevel
        // severity the stronger pattern leads after the final sort.
        stalker.sortedByDescending { it.stalkerScore }.forEach { a ->
            out.add(Finding(a.stalkerLevel, "Stalkerware pattern: ${a.label} (${a.stalkerScore}/10)",
                "Combines ${a.stalkerCaps.joinToString(" + ")}. Spy apps use exactly this mix. " +
                    "If you didn't set this up yourself, remove it.", a.packageName, Fix.APP_DETAILS,
                category = Category.APPS,
                plainTitle = "Possible spy app: ${a.label}",
                plainDetail = "It can ${a.stalkerCaps.joinToString(", ") { Plain.simplify(it) }}. " +
                    "Spy apps use this exact mix. If you didn't set it up yourself, remove it."))
        }
        // Added only when no app reached a stalker score of 4. A nonzero score below 4 never
        // appears in the report.
        if (stalker.isEmpty()) out.add(Finding(Severity.OK, "No stalkerware patterns",
            "No app combines accessibility, device admin, notification access, SMS, background location and a hidden icon.",
            category = Category.APPS,
            plainTitle = "No spy-app patterns", plainDetail = "No app has the mix of powers spy apps use."))

        // Overlay: apps whose overlay severity is WARN or higher.
        val ovr = apps.filter { it.overlaySeverity >= Severity.WARN }
        // ovrAll counts every app with the overlay flag and is used only for the count in the OK
        // title. For example, five overlay apps with none at WARN give "Overlay: 5 app(s) allowed,
        // none risky".
        val ovrAll = apps.filter { it.overlay }
        // Severity is the worst overlaySeverity in the group. The package name is set only when
        // exactly one app matches (singleOrNull), so a group finding opens no particular app. The
        // SMS, location, hidden, sideload and install findings follow the same pattern.
        if (ovr.isNotEmpty()) out.add(Finding(worst(ovr) { it.overlaySeverity },
            "Overlay risk: ${ovr.size} app(s)",
            "${names(ovr)} hold SYSTEM_ALERT_WINDOW (granted) and are sideloaded or have accessibility. " +
                "Overlays are used for fake login screens. See Checks > Overlay.",
            ovr.singleOrNull()?.packageName, Fix.OVERLAY, category = Category.APPS,
            plainTitle = "${ovr.size} app(s) can draw on top of other apps",
            plainDetail = "${names(ovr)} can cover your screen with fake windows (used to steal passwords). Turn it off unless you need it."))
        else out.add(Finding(Severity.OK, "Overlay: ${ovrAll.size} app(s) allowed, none risky",
            "No sideloaded or accessibility app can draw over other apps.", category = Category.APPS,
            plainTitle = "No risky draw-on-top apps", plainDetail = "No suspicious app can cover your screen."))

        // SMS: any non-default app granted SMS is a flag (stored-message theft / 2FA risk).
        val smsGranted = apps.filter { it.smsAudited && it.smsGranted.isNotEmpty() }
        // Only apps with smsAudited set are counted. An app with smsAudited false is ignored here
        // whatever SMS grants it holds.
        if (smsGranted.isNotEmpty()) out.add(Finding(worst(smsGranted) { it.smsSeverity },
            "SMS access: ${smsGranted.size} non-default app(s)",
            "${names(smsGranted)} hold READ/RECEIVE/SEND_SMS and are not your default SMS app. " +
                "They can read login codes. See Checks > SMS.",
            smsGranted.singleOrNull()?.packageName, Fix.APP_PERMISSIONS, category = Category.APPS,
            plainTitle = "${smsGranted.size} app(s) can read your texts",
            plainDetail = "${names(smsGranted)} can read your texts, including login codes, " +
                "even though they aren't your texting app."))
        else out.add(Finding(Severity.OK, "SMS: only your default app has access",
            "No other app is granted SMS permissions.", category = Category.APPS,
            plainTitle = "Only your texting app reads texts", plainDetail = "No other app can read your messages."))

        // Location: background or untracked precise-location grants.
        val loc = apps.filter { it.locationSeverity >= Severity.WARN }
        // WARN-level location apps get their own finding, with the worst locationSeverity among
        // them.
        if (loc.isNotEmpty()) {
            out.add(Finding(worst(loc) { it.locationSeverity }, "Location monitoring: ${loc.size} app(s)",
                "${names(loc)} hold background or unexpected precise location. " +
                    "See Checks > Location.",
                loc.singleOrNull()?.packageName, Fix.APP_PERMISSIONS, category = Category.APPS,
                plainTitle = "${loc.size} app(s) can track where you are",
                plainDetail = "${names(loc)} can see your location, some even when closed. Set them to \"Only while using\" or \"Don't allow\"."))
        }
        // An exact match on INFO, so this group never overlaps loc. Each app lands in at most one
        // of the two location findings.
        val precise = apps.filter { it.locationSeverity == Severity.INFO }
        if (precise.isNotEmpty()) out.add(Finding(Severity.INFO, "Precise location: ${precise.size} app(s) that may not need it",
            "${names(precise)}.", precise.singleOrNull()?.packageName, Fix.APP_PERMISSIONS, category = Category.APPS,
            plainTitle = "${precise.size} app(s) know your exact location", plainDetail = "${names(precise)} may not need it."))
        // The OK finding needs both groups to be empty. Apps whose locationSeverity is OK never
        // affect this section.
        if (loc.isEmpty() && precise.isEmpty())
            out.add(Finding(Severity.OK, "Location: nothing unexpected",
                "No app has background or unexpected precise location.", category = Category.APPS,
                plainTitle = "No unexpected location tracking", plainDetail = "No app tracks you without a clear reason."))

        // Hidden: no launcher icon but sideloaded or holding sensitive grants.
        val hidden = apps.filter { it.hidden && it.hiddenSeverity >= Severity.WARN }
        // An app needs both the hidden flag and a hiddenSeverity of WARN or higher. A hidden app
        // below that level is not listed, and no OK finding is added.
        if (hidden.isNotEmpty()) out.add(Finding(worst(hidden) { it.hiddenSeverity }, "${hidden.size} hidden app(s)",
            "${names(hidden)}: user apps with no launcher activity that are sideloaded or hold powerful access.",
            hidden.singleOrNull()?.packageName, Fix.APP_DETAILS, category = Category.APPS,
            plainTitle = "${hidden.size} app(s) hiding from your home screen",
            plainDetail = "${names(hidden)} have no icon, so you might not know they're there."))

        val side = apps.filter { it.sideloaded }
        if (side.isNotEmpty()) {
            // One high-risk app raises the whole group. For example, sideloaded apps with risks 2
            // and 7 give WARN; risks 2 and 5 give INFO.
            val sev = if (side.any { it.risk >= 6 }) Severity.WARN else Severity.INFO
            out.add(Finding(sev, "${side.size} sideloaded app(s)",
                "${names(side)}: installed outside a recognized app store (APK file, browser or unknown installer).",
                side.singleOrNull()?.packageName, Fix.APP_DETAILS,
                category = Category.APPS,
                plainTitle = "${side.size} app(s) not from an app store",
                plainDetail = "${names(side)} came from a downloaded file or another app, not an app store. Keep only ones you installed on purpose."))
        }

        val a11y = apps.filter { it.accessibility }
        // Every app with accessibility enabled is listed. The severity is the worst
        // accessibilitySeverity, so if all of them are OK the "Accessibility ON" finding itself
        // carries OK severity.
        if (a11y.isNotEmpty()) out.add(Finding(worst(a11y) { it.accessibilitySeverity },
            "Accessibility ON: ${a11y.size} app(s)",
            "${names(a11y)} can read your screen and tap for you. Turn off any you don't recognize.",
            a11y.singleOrNull()?.packageName, Fix.ACCESSIBILITY,
            category = Category.APPS,
            plainTitle = "${a11y.size} app(s) can see and control your screen",
            plainDetail = "${names(a11y)} can see everything on screen and tap for you. Turn off any you don't recognize."))
        else out.add(Finding(Severity.OK, "No accessibility services on", "No app can read your screen.",
            category = Category.APPS, plainTitle = "No app controls your screen", plainDetail = "No app can see or tap your screen."))

        // One HIGH per matching app. An app that is both the default SMS app and the default
        // dialer is reported once, under the SMS role.
        apps.filter { (it.defaultSms || it.defaultDialer) && it.sideloaded }.forEach { a ->
            val role = if (a.defaultSms) "SMS" else "phone"
            out.add(Finding(Severity.HIGH, "Sideloaded default $role app: ${a.label}",
                "It can read your texts/calls and 2FA codes. Switch back to your phone's built-in app.",
                a.packageName, Fix.DEFAULT_APPS, category = Category.APPS,
                plainTitle = "Your main ${if (a.defaultSms) "texting" else "phone"} app isn't from an app store",
                plainDetail = "${a.label} can read your ${if (a.defaultSms) "texts" else "calls"} and login codes. Switch back to the built-in app."))
        }

        // Needs both the install permission to be allowed and the app to be sideloaded.
        // Store-installed apps that can install packages are not reported here.
        val unk = apps.filter { it.canInstallApps && it.sideloaded }
        if (unk.isNotEmpty()) out.add(Finding(Severity.WARN, "${unk.size} sideloaded app(s) can install apps",
            "${names(unk)} is allowed to install unknown apps.",
            unk.singleOrNull()?.packageName, Fix.UNKNOWN_SOURCES, category = Category.APPS,
            plainTitle = "${unk.size} outside app(s) can install more apps", plainDetail = "${names(unk)} can add apps to your phone."))
        return out
    }

    /** User CAs enable traffic interception; debug-signed system apps are a device build issue. */
    private fun certFindings(ca: CaReport, signers: List<SignerAudit>): List<Finding> {
        // Each user-installed CA gets its own HIGH finding. Its validity state is appended only as
        // text and never changes the severity.
        val out = mutableListOf<Finding>()
        ca.userCas.forEach { c ->
            val flag = if (c.expired) " Expired." else if (c.notYetValid) " Not valid yet." else ""
            out.add(Finding(Severity.HIGH, "User CA installed: ${c.name}",
                "A user-installed certificate authority can let someone read your encrypted traffic.$flag " +
                    "Remove it unless your work or school installed it.", fix = Fix.TRUSTED_CREDENTIALS,
                category = Category.CERTS,
                plainTitle = "Extra security pass added: ${c.name}",
                plainDetail = "Someone added a pass that can let them read your private web traffic. Remove it unless your work or school added it."))
        }
        // An error takes precedence over the OK case, so "No user CA certificates" appears only
        // when the store was read without error. User CA findings above are still added even when
        // error is set.
        if (ca.error != null) out.add(Finding(Severity.INFO, "CA store unreadable",
            "Android blocked the certificate store (${ca.error}).",
            category = Category.CERTS,
            plainTitle = "Couldn't check security passes", plainDetail = "Android didn't allow this check."))
        else if (ca.userCas.isEmpty()) out.add(Finding(Severity.OK, "No user CA certificates",
            "${ca.systemCount} built-in system CAs only.", category = Category.CERTS,
            plainTitle = "No extra security passes", plainDetail = "Only the phone's built-in ones."))

        // A signing key that changed since the baseline: the same package now signed by a different key.
        signers.filter { it.baseline == Baseline.CHANGED }.forEach { a ->
            out.add(Finding(Severity.HIGH, "Signing key changed: ${a.label}",
                "This app is now signed by a different developer certificate than before " +
                    "(was ${a.previousSha256.joinToString { CertAuditor.short(it) }}…, now " +
                    "${a.sha256.joinToString { CertAuditor.short(it) }}…). It may be a tampered " +
                    "or repackaged copy. Remove it, or tap Trust new key in Certs if you expected this.",
                a.packageName, Fix.APP_DETAILS,
                category = Category.CERTS,
                plainTitle = "${a.label}: ID badge changed",
                plainDetail = "This app's ID badge changed — it may not be the real app. Remove it unless you just reinstalled it from somewhere you trust."))
        }

        // Any signer whose debugSeverity is not OK gets exactly one finding. The label kind is
        // picked in priority order: a signer that is both debug and test-key reads "Debug-signed".
        signers.filter { it.debugSeverity != Severity.OK }.forEach { a ->
            val kind = when {
                a.debug -> "Debug-signed"
                a.testKey -> "Test-key-signed"
                else -> "Debuggable"
            }
            // Built-in apps are WARN with a system-update fix. Every other app with the same
            // condition is HIGH with an app-details fix.
            if (a.system)
                out.add(Finding(Severity.WARN, "$kind system app: ${a.label}",
                    "Device build issue: a built-in app is " +
                        (if (a.debuggable) "debuggable" else "signed with a debug/test key") +
                        ". Install official software updates; custom firmware often causes this.",
                    a.packageName, Fix.SYSTEM_UPDATE,
                    category = Category.CERTS,
                    plainTitle = "Built-in app in test mode: ${a.label}",
                    plainDetail = "A built-in app is an unfinished test version. This is a phone software problem; install official updates."))
            else
                out.add(Finding(Severity.HIGH, "$kind app: ${a.label}",
                    when {
                        // The message depends on whether the signing key or only FLAG_DEBUGGABLE
                        // triggered the finding. The kind label above uses the same order.
                        a.debug || a.testKey -> "Genuine store releases are never signed this way. Remove it unless you built it yourself."
                        else -> "Released apps are never debuggable (FLAG_DEBUGGABLE); its data can be inspected over debugging. Remove it unless you built it yourself."
                    },
                    a.packageName, Fix.APP_DETAILS,
                    category = Category.CERTS,
                    plainTitle = "Test version app: ${a.label}",
                    plainDetail = "This is an unfinished test version, not a real store app. Remove it unless you made it yourself."))
        }

        val rotated = signers.filter { it.baseline == Baseline.ROTATED }
        // Key rotation is reported as OK. Unlike names(), it lists at most eight labels with no
        // "+N more" suffix, so the count in the title is the only sign of any extra apps.
        if (rotated.isNotEmpty()) out.add(Finding(Severity.OK, "Official key rotation: ${rotated.size} app(s)",
            "${rotated.take(8).joinToString(", ") { it.label }} moved to a new key through " +
                "Android's key-rotation lineage. Baseline updated.",
            category = Category.CERTS, plainTitle = "${rotated.size} app(s) renewed their ID badge the official way",
            plainDetail = "That's normal. Watchdog updated its records."))
        return out
    }

    // ---------------- app auditor ----------------

    /** Audits third-party and updated system apps. */
    fun auditApps(signers: Map<String, SignerAudit> = emptyMap()): List<AppAudit> {
        // The deprecated int-flag overload is still needed below API 33.
        @Suppress("DEPRECATION")
        val pkgs: List<PackageInfo> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // GET_PERMISSIONS is required because without it PackageInfo.requestedPermissions and
            // requestedPermissionsFlags are null, and audit would see every app as requesting and
            // holding nothing.
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
        else pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)

        // Packages with a launcher activity (visible icon) — everything else is "hidden".
        val launchable = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.activityInfo.packageName }.toSet()
        // Package names of active device admins. A null service or any failure gives an empty set,
        // so no app is marked as an admin.
        val admins = try {
            context.getSystemService(DevicePolicyManager::class.java)?.activeAdmins
                ?.map { it.packageName }?.toSet() ?: emptySet()
        } catch (_: Exception) { emptySet() }
        // Built once for all packages, so each audit is only a set lookup.
        val a11y = enabledAccessibilityPackages()
        // Notification listeners read every notification. Android exposes the
        // enabled packages directly; querying the service intent is only a fallback.
        val listeners = try {
            // Returns the packages whose notification listener is currently enabled.
            NotificationManagerCompat.getEnabledListenerPackages(context)
        } catch (_: Exception) {
            try {
                // The fallback lists every package that declares a listener service, whether or
                // not it is enabled. On this path the set is therefore wider.
                pm.queryIntentServices(
                    Intent("android.service.notification.NotificationListenerService"), 0
                ).map { it.serviceInfo.packageName }.toSet()
            } catch (_: Exception) { emptySet() }
        }
        // Packages that declare a VpnService, whether or not a VPN is running. A failure gives an
        // empty set.
        val vpnPkgs = try {
            pm.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), 0)
                .map { it.serviceInfo.packageName }.toSet()
        } catch (_: Exception) { emptySet() }
        // A null default SMS or dialer package matches no packageName, so no app is marked as a
        // default in that case.
        val defSms = try { Telephony.Sms.getDefaultSmsPackage(context) } catch (_: Exception) { null }
        val defDialer = try {
            context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
        } catch (_: Exception) { null }

        // Packages without applicationInfo are dropped. The result is sorted by risk, highest
        // first, which scan and the UI receive unchanged.
        return pkgs.mapNotNull { p ->
            val ai = p.applicationInfo ?: return@mapNotNull null
            val sys = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val upd = (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // A preinstalled app that was never updated is skipped. An updated one
            // (FLAG_UPDATED_SYSTEM_APP) passes through and is audited.
            if (sys && !upd) return@mapNotNull null // core system build: Android controls it
            // This app never audits itself.
            if (p.packageName == context.packageName) return@mapNotNull null
            // A failure while auditing one package drops only that package; the rest of the list
            // is still returned.
            try { p.audit(launchable, admins, a11y, listeners, vpnPkgs, defSms, defDialer, signers[p.packageName]) }
            catch (e: Exception) { null }
        }.sortedByDescending { it.risk }
    }

    /** Package names that currently have any accessibility service turned on. */
    fun enabledAccessibilityPackages(): Set<String> {
        // LinkedHashSet merges both sources without duplicates and keeps the order in which
        // packages were first seen.
        val out = LinkedHashSet<String>()
        try {
            // The setting holds colon-separated flattened component names. When
            // unflattenFromString fails, the text before '/' is used: "pkg/.Svc" gives "pkg".
            // Entries that are blank after trimming are dropped.
            Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )?.split(':')?.mapNotNull { entry ->
                ComponentName.unflattenFromString(entry.trim())?.packageName
                    ?: entry.substringBefore('/').trim().ifEmpty { null }
            }?.let(out::addAll)
        } catch (_: Exception) {}
        // A second source, read through AccessibilityManager. FEEDBACK_ALL_MASK includes services
        // of every feedback type, and a failure here leaves the settings-based results intact.
        try {
            context.getSystemService(AccessibilityManager::class.java)
                ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                ?.mapNotNull { it.resolveInfo?.serviceInfo?.packageName }
                ?.let(out::addAll)
        } catch (_: Exception) {}
        return out
    }

    /** Single-app audit. */
    fun auditOne(pkg: String, signer: SignerAudit? = null): AppAudit? {
        // A signer passed in by the caller is used as given. Otherwise a fresh CertAuditor audits
        // this one package, and a null result means the app is audited with no signer.
        val sig = signer ?: CertAuditor(context).auditOne(pkg)
        // Runs the full auditApps over every package and keeps one. It returns null for core
        // system apps, this app, packages whose audit threw, or packages that are not installed.
        return auditApps(signers = if (sig != null) mapOf(pkg to sig) else emptyMap())
            .find { it.packageName == pkg }
    }

    /** Audits only the given packages. */
    fun scanApps(pkgs: Set<String>): List<AppAudit> =
        auditApps().filter { it.packageName in pkgs }

    /** Needs PACKAGE_USAGE_STATS; null when unavailable. */
    fun storageOf(pkg: String): AppStorage? = try {
        // Only the default storage volume and the current user are queried. Missing usage access
        // or an unknown package makes the call throw, and the catch turns that into null.
        val sm = context.getSystemService(StorageStatsManager::class.java)
        val s = sm.queryStatsForPackage(StorageManager.UUID_DEFAULT, pkg, android.os.Process.myUserHandle())
        // Splits storage into code (appBytes), data and cache, as reported by StorageStats.
        AppStorage(s.appBytes, s.dataBytes, s.cacheBytes)
    } catch (_: Exception) { null }

    /** PACKAGE_USAGE_STATS is a special access: grant via Settings, not a runtime prompt. */
    fun hasUsageAccess(): Boolean = try {
        // Checked for this app's own uid and package.
        val ops = context.getSystemService(AppOpsManager::class.java)
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // unsafeCheckOpNoThrow exists only from API 29, and older versions use the deprecated
            // call below.
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
        else
            @Suppress("DEPRECATION") ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName)
        // Only MODE_ALLOWED counts. MODE_DEFAULT, which defers to the runtime permission, returns
        // false here.
        mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }

    /** AppOps mode: true = allowed, false = ignored/errored, null = default or unknown. */
    private fun opAllowed(op: String, uid: Int, pkg: String): Boolean? = try {
        val ops = context.getSystemService(AppOpsManager::class.java)
        // Same version split as hasUsageAccess, but for any op, uid and package.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ops.unsafeCheckOpNoThrow(op, uid, pkg)
        else @Suppress("DEPRECATION") ops.checkOpNoThrow(op, uid, pkg)
        when (mode) {
            AppOpsManager.MODE_ALLOWED -> true
            // Errored is reported the same as ignored: both count as explicitly denied.
            AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> false
            else -> null
        }
    } catch (_: Exception) { null }

    /** Who installed this package (and who asked for it). */
    private fun installSource(pkg: String): Pair<String?, String?> = try {
        // From API 30 both the installing and initiating packages are known. Earlier versions give
        // only the installer, with a null initiator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val s = pm.getInstallSourceInfo(pkg)
            s.installingPackageName to s.initiatingPackageName
        } else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg) to null
    } catch (_: Exception) { null to null }

    /**
     * Must be called only from auditApps: that caller guarantees a non-null applicationInfo and
     * has already dropped non-updated system apps. The extension turns the shared package sets
     * into one AppAudit.
     */
    private fun PackageInfo.audit(
        launchable: Set<String>,
        admin: Set<String>,
        a11y: Set<String>,
        listeners: Set<String>,
        vpn: Set<String>,
        defSms: String?,
        defDialer: String?,
        signer: SignerAudit?,
    ): AppAudit {
        val pkgName = packageName
        // Safe to assert because auditApps returns early for packages whose applicationInfo is
        // null.
        val ai = applicationInfo!!
        val label = ai.loadLabel(pm).toString()
        // Within audit, "system" means an updated system app, because plain system apps never
        // reach this point.
        val system = (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        val (installer, initiator) = installSource(pkgName)
        // Updated system apps are never sideloaded. For any other app, the decision rests on
        // InstallSource.isStore for the installer and initiator pair.
        val sideloaded = !system && !InstallSource.isStore(installer, initiator)

        // Runtime grant state, not just the request.
        val names = requestedPermissions ?: emptyArray()
        // requestedPermissions and its flags are parallel arrays. The index check keeps a shorter
        // flags array from throwing; unmatched names count as not granted.
        val flags = requestedPermissionsFlags ?: IntArray(0)
        val granted = names.filterIndexed { i, _ ->
            i < flags.size && (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0
        }.toSet()
        // RISKY is a linked map, so the labels appear in its declaration order, not in the order
        // the app requested the permissions.
        val risky = RISKY.filterKeys { it in granted }.values.toList()

        // Overlay and install are tested against requested names, not grants. A permission that is
        // not requested makes the allowed value below false without any AppOps query.
        val overlayReq = Manifest.permission.SYSTEM_ALERT_WINDOW in names
        val installReq = Manifest.permission.REQUEST_INSTALL_PACKAGES in names
        // AppOps decides; in default mode overlay falls back to the grant flag and install to allowed.
        val overlayAllowed = overlayReq && (
            opAllowed(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkgName)
                ?: (Manifest.permission.SYSTEM_ALERT_WINDOW in granted))
        // An install op in default mode counts as allowed. For example, a requested
        // REQUEST_INSTALL_PACKAGES with no explicit AppOps mode yields true.
        val installAllowed = installReq && (
            opAllowed("android:request_install_packages", ai.uid, pkgName) ?: true)

        // SMS_PERMS holds bare names, so the prefix is added back before each lookup. sms is the
        // granted subset of smsReq.
        val smsReq = SMS_PERMS.filter { "android.permission.$it" in names }
        val sms = smsReq.filter { "android.permission.$it" in granted }
        val fine = Manifest.permission.ACCESS_FINE_LOCATION in granted
        val bgLoc = Manifest.permission.ACCESS_BACKGROUND_LOCATION in granted
        // Decides whether precise location is expected for this app, based on its category,
        // package name and label.
        val locationExpected = LocationLogic.expected(ai.category, pkgName, label)

        // The AppAudit is first built with positional arguments, so their order must match the
        // constructor. Its risk and stalkerScore are then filled in by copy, because signalsOf
        // reads the assembled audit.
        return AppAudit(
            pkgName, label,
            installer ?: "unknown", initiator, sideloaded,
            // Updated system apps are never counted as hidden.
            !system && pkgName !in launchable,
            pkgName in admin,
            pkgName in a11y, pkgName in listeners,
            pkgName in vpn,
            overlayReq, overlayAllowed, installAllowed,
            pkgName == defSms, pkgName == defDialer,
            smsReq, sms,
            fine, bgLoc, locationExpected,
            signer != null && (signer.debug || signer.testKey),
            (ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            signer?.baseline == Baseline.CHANGED,
            risky, firstInstallTime, 0, 0,
        ).let { base ->
            // Risk and stalkerware scores come from the combined signals.
            val s = signalsOf(base)
            // copy leaves every other field unchanged, so the scores are the only values that
            // differ from the base audit.
            base.copy(risk = RiskMath.appRisk(s), stalkerScore = RiskMath.stalkerScore(s))
        }
    }
}
