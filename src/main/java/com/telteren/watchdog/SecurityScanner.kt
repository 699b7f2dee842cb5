package com.telteren.watchdog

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
