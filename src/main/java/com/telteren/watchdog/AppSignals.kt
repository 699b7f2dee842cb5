package com.telteren.watchdog

/**
 * Per-app security signals, plus the number of risky ones in [riskyCount].
 */
data class AppSignals(
    val sideloaded: Boolean = false,
    val hidden: Boolean = false,
    val deviceAdmin: Boolean = false,
    val accessibility: Boolean = false,
    val notificationListener: Boolean = false,
    val vpn: Boolean = false,
    val overlayGranted: Boolean = false,
    val canInstallApps: Boolean = false,
    val defaultSmsOrDialer: Boolean = false,
    val smsGranted: Boolean = false,
    val backgroundLocation: Boolean = false,
    val fineLocationUnexpected: Boolean = false,
    val micOrCallLog: Boolean = false,
    val signerChanged: Boolean = false,
    val debugSigned: Boolean = false,
    val debuggable: Boolean = false,
    val riskyCount: Int = 0,
)
