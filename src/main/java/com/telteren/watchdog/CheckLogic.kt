/*
 * Maps each check's boolean findings to a Severity through ordered when branches, where the first
 * match wins, so the strictest combinations are tested first.
 */
package com.telteren.watchdog

/**
 * Pure severity math for the detective checks. No Android deps — unit-testable.
 */
object CheckLogic {

    /**
     * A granted overlay alone is informational; it escalates when combined with
     * sideloading or accessibility access.
     */
    fun overlay(granted: Boolean, sideloaded: Boolean, accessibility: Boolean): Severity = when {
        // Must precede the WARN branch, which would also match; for example, granted plus
        // sideloaded without accessibility yields WARN.
        granted && accessibility && sideloaded -> Severity.HIGH
        granted && (sideloaded || accessibility) -> Severity.WARN
        granted -> Severity.INFO
        else -> Severity.OK
    }

    fun sms(granted: Boolean, sideloaded: Boolean): Severity = when {
        granted && sideloaded -> Severity.HIGH
        granted -> Severity.WARN
        else -> Severity.INFO
    }

    /**
     * Either debug flag yields HIGH unless the app is a system app, which gets WARN.
     */
    fun debug(debugSigned: Boolean, debuggable: Boolean, system: Boolean): Severity = when {
        !debugSigned && !debuggable -> Severity.OK
        system -> Severity.WARN
        else -> Severity.HIGH
    }

    /** Hidden launcher icon: high only for powerful apps, otherwise a warning or a flag. */
    fun hidden(sideloaded: Boolean, powerful: Boolean): Severity = when {
        // Powerful is tested before sideloaded, so a powerful store app is still HIGH.
        powerful -> Severity.HIGH
        sideloaded -> Severity.WARN
        else -> Severity.INFO
    }

    fun accessibility(sideloaded: Boolean): Severity =
        if (sideloaded) Severity.HIGH else Severity.WARN
}
