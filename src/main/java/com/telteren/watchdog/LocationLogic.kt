package com.telteren.watchdog

import android.content.pm.ApplicationInfo

/** Whether an app's kind explains location access, and how serious the access is. */
object LocationLogic {
    private val KINDS = listOf("map", "navi", "gps", "weather", "ride", "taxi", "uber", "lyft",
        "delivery", "camera", "fitness")

    /** Maps, navigation, weather, ride, delivery, camera and fitness apps expect location. */
    fun expected(category: Int, pkg: String, label: String): Boolean =
        category == ApplicationInfo.CATEGORY_MAPS ||
            KINDS.any { pkg.contains(it, ignoreCase = true) || label.contains(it, ignoreCase = true) }

    /** Background access is at least WARN (HIGH for an unexplained sideloaded app); unexpected precise access is INFO. */
    fun severity(fine: Boolean, background: Boolean, expected: Boolean, sideloaded: Boolean): Severity = when {
        background && sideloaded && !expected -> Severity.HIGH
        background -> Severity.WARN
        fine && !expected -> Severity.INFO
        else -> Severity.OK
    }
}
