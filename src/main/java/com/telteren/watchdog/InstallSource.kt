/*
 * Classifies an app's installer as a known store or not, and turns installer package names into
 * readable text. isStore checks the installing package first and consults the initiating one only
 * when the installer is null or "unknown". For example, installing null with initiating
 * com.android.vending gives true, but installing com.android.packageinstaller gives false whatever
 * the initiator.
 */
package com.telteren.watchdog

/** Known app stores and friendly names for installer packages. */
object InstallSource {
    /**
     * Membership here drives isStore, while storeName keeps its own separate list of names.
     */
    val STORES = setOf(
        "com.android.vending",                  // Google Play
        "com.sec.android.app.samsungapps",      // Samsung Galaxy Store
        "com.amazon.venezia",                   // Amazon Appstore
        "com.huawei.appmarket",                 // Huawei AppGallery
        "com.xiaomi.market",                    // Xiaomi GetApps
        "com.google.android.feedback",          // counts as Play
    )

    /** True when the installer is a known store, or the installer is unknown and the initiating package is one. */
    fun isStore(installing: String?, initiating: String?): Boolean =
        (installing != null && installing in STORES) ||
            ((installing == null || installing == "unknown") && initiating != null && initiating in STORES)

    /** Friendly name for an installer package. */
    fun storeName(pkg: String?): String = when (pkg) {
        "com.android.vending" -> "Google Play"
        "com.sec.android.app.samsungapps" -> "Galaxy Store"
        "com.amazon.venezia" -> "Amazon Appstore"
        "com.huawei.appmarket" -> "AppGallery"
        "com.xiaomi.market" -> "Xiaomi GetApps"
        "com.google.android.feedback" -> "Google Play"
        "com.google.android.packageinstaller", "com.android.packageinstaller" -> "an APK file"
        // Missing installer values share one message, and any package not listed falls to else and
        // is returned as the raw package name.
        null, "unknown", "" -> "an unknown source (computer/USB or hidden installer)"
        else -> pkg
    }
}
