/*
 * Turns a Fix into an ordered chain of settings intents and launches the first one that resolves.
 * openFix picks the chain for each Fix, putting the most specific screen first and broader ones
 * after, and tryStart walks that chain. The security, trusted-credential and Play Protect chains
 * live in their own extensions so openFix can reuse them.
 */
package com.telteren.watchdog

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Where a finding's one-tap fix should take the user. */
enum class Fix(val label: String) {
    // deep-link fixes
    LOCK_SCREEN("Set screen lock"),               // SET_NEW_PASSWORD, fallback Security
    SYSTEM_UPDATE("Update"),                      // System update screen
    DEV_OPTIONS("Developer options"),
    PLAY_PROTECT("Play Protect"),
    PRIVATE_DNS("Private DNS"),
    VPN("VPN settings"),
    WIFI("Wi-Fi / proxy"),
    TRUSTED_CREDENTIALS("Trusted credentials"),
    UNKNOWN_SOURCES("Install unknown apps"),
    OVERLAY("Display over apps"),
    DEFAULT_APPS("Default apps"),
    ACCESSIBILITY("Accessibility"),
    NOTIFICATION_ACCESS("Notification access"),
    DEVICE_ADMIN("Device admin apps"),
    // broad "open security" fallback
    SECURITY("Security settings"),
    // per-app
    APP_DETAILS("App info"),
    /**
     * Both per-app entries resolve to the same App info chain in openFix, so only the label
     * differs between them.
     */
    APP_PERMISSIONS("Permissions"),
}

/** Starts the first intent that launches; false if none of them do. */
private fun Context.tryStart(vararg intents: Intent): Boolean {
    // Intents are tried left to right and the loop stops at the first launch, so callers list the
    // most specific screen first.
    for (it in intents) {
        // startActivity throws when no activity resolves an intent, and the catch then moves on to
        // the next candidate. NEW_TASK is needed because the receiver may not be an Activity.
        try { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true }
        catch (_: Exception) {}
    }
    // Reached only when every intent threw, or when no intents were passed.
    return false
}

/** Security settings, falling back to the main Settings screen. */
fun Context.openSecuritySettings() {
    tryStart(
        Intent(Settings.ACTION_SECURITY_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )
}

/** User (possibly user-installed) CA certificates. */
fun Context.openTrustedCredentials() {
    // The first, non-SDK action may not resolve on every device, and the two stock fallbacks then
    // apply.
    tryStart(
        Intent("com.android.settings.TRUSTED_CREDENTIALS_USER"),
        Intent(Settings.ACTION_SECURITY_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )
}

/** Play Protect: the gms Verify Apps screen, then the Play Store page for Google Play services,
 *  then Security settings. */
fun Context.openPlayProtect() {
    // The explicit gms component launches only when that activity exists. setPackage pins the
    // market URI to the Play Store app so that no other store handles it.
    tryStart(
        Intent().setComponent(ComponentName("com.google.android.gms",
            "com.google.android.gms.security.settings.VerifyAppsSettingsActivity")),
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))
            .setPackage("com.android.vending"),
        Intent(Settings.ACTION_SECURITY_SETTINGS),
    )
}

fun Context.openFix(fix: Fix, pkg: String? = null) {
    // Built once for the per-app branches. A null pkg gives null, and those branches use that to
    // drop their app-specific intents.
    val pkgUri = pkg?.let { Uri.parse("package:$it") }
    when (fix) {
        Fix.LOCK_SCREEN -> tryStart(
            Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD),
            Intent(Settings.ACTION_SECURITY_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.SYSTEM_UPDATE -> tryStart(
            Intent("android.settings.SYSTEM_UPDATE_SETTINGS"),
            Intent(Settings.ACTION_DEVICE_INFO_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.DEV_OPTIONS -> tryStart(
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.PLAY_PROTECT -> openPlayProtect()
        Fix.PRIVATE_DNS -> tryStart(
            Intent("android.settings.NETWORK_AND_INTERNET_SETTINGS"),
            Intent(Settings.ACTION_WIRELESS_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.VPN -> tryStart(
            Intent(Settings.ACTION_VPN_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.WIFI -> tryStart(
            Intent(Settings.ACTION_WIFI_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.TRUSTED_CREDENTIALS -> openTrustedCredentials()
        // listOfNotNull removes the per-app intent when pkgUri is null, and the spread turns the
        // list into varargs: with pkg "com.example" three intents are tried, and with no pkg only
        // two.
        Fix.UNKNOWN_SOURCES -> tryStart(
            *listOfNotNull(
                if (pkgUri != null) Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkgUri) else null,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                Intent(Settings.ACTION_SETTINGS),
            ).toTypedArray())
        // With a package there are four candidates: its overlay toggle, the overlay list, its App
        // info page, then Settings. Without a package only the overlay list and Settings remain.
        Fix.OVERLAY -> tryStart(
            *listOfNotNull(
                if (pkgUri != null) Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkgUri) else null,
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                if (pkgUri != null) Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri) else null,
                Intent(Settings.ACTION_SETTINGS),
            ).toTypedArray())
        Fix.DEFAULT_APPS -> tryStart(
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.ACCESSIBILITY -> tryStart(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.NOTIFICATION_ACCESS -> tryStart(
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), Intent(Settings.ACTION_SETTINGS))
        Fix.DEVICE_ADMIN -> tryStart(
            // Stock Android's device-admin list; if it is missing, fall through.
            Intent().setComponent(ComponentName("com.android.settings",
                "com.android.settings.Settings\$DeviceAdminSettingsActivity")),
            Intent(Settings.ACTION_SECURITY_SETTINGS), Intent(Settings.ACTION_SETTINGS))
        Fix.SECURITY -> openSecuritySettings()
        // Without a package this falls back to the full app list, and unlike the other branches
        // there is no main Settings fallback after it.
        Fix.APP_PERMISSIONS, Fix.APP_DETAILS -> tryStart(
            *listOfNotNull(
                if (pkgUri != null) Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri) else null,
                Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
            ).toTypedArray())
    }
}
