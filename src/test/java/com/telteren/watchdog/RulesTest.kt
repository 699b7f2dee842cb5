/*
 * Checks the scoring tables in RiskMath, LocationLogic, CheckLogic, InstallSource and Plain with
 * literal inputs, so each assertion pins a threshold, weight, cap or wording rule that the
 * scanner's findings depend on.
 */
package com.telteren.watchdog

import android.content.pm.ApplicationInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the scans rest on. */
class RulesTest {
    /**
     * Risk thresholds: 0 is OK, 2 is INFO, 3 and 5 are WARN, and 6 is HIGH.
     */
    @Test fun riskLevelsAndAppRisk() {
        assertEquals(listOf(Severity.OK, Severity.INFO, Severity.WARN, Severity.WARN, Severity.HIGH),
            listOf(0, 2, 3, 5, 6).map { RiskMath.riskLevel(it) })
        assertEquals(0, RiskMath.appRisk(AppSignals()))
        // Sideloading, an overlay grant and an SMS grant together add up to 5 points.
        assertEquals(5, RiskMath.appRisk(AppSignals(sideloaded = true, overlayGranted = true, smsGranted = true)))
        assertEquals(Severity.HIGH, RiskMath.riskLevel(RiskMath.appRisk(AppSignals(signerChanged = true, debuggable = true))))
        // Going from 3 to 4 risky permissions adds exactly one point.
        assertEquals(1, RiskMath.appRisk(AppSignals(riskyCount = 4)) - RiskMath.appRisk(AppSignals(riskyCount = 3)))
    }

    @Test fun stalkerScoreCapsAndLevels() {
        val all = AppSignals(accessibility = true, deviceAdmin = true, notificationListener = true, smsGranted = true,
            backgroundLocation = true, hidden = true, micOrCallLog = true)
        // All seven signals give the top score of 10 and seven capability entries.
        assertEquals(10, RiskMath.stalkerScore(all))
        assertEquals(7, RiskMath.stalkerCaps(all).size)
        assertEquals(3, RiskMath.stalkerScore(AppSignals(accessibility = true, hidden = true)))
        // Being the default SMS or dialer app alone is reported as the SMS capability.
        assertEquals(listOf("SMS"), RiskMath.stalkerCaps(AppSignals(defaultSmsOrDialer = true)))
        // Stalker levels: 0 is OK, 3 is INFO, 4 is WARN, and 7 is HIGH.
        assertEquals(listOf(Severity.OK, Severity.INFO, Severity.WARN, Severity.HIGH),
            listOf(0, 3, 4, 7).map { RiskMath.stalkerLevel(it) })
    }

    @Test fun deviceScorePenalisesBySeverityWithACapPerCategory() {
        assertEquals(100, RiskMath.score(listOf(Severity.OK to Category.DEVICE)))
        // One HIGH, one WARN and one INFO in different categories cost 30 points together, leaving
        // 70.
        assertEquals(70, RiskMath.score(listOf(Severity.HIGH to Category.DEVICE, Severity.WARN to Category.APPS, Severity.INFO to Category.CERTS)))
        // Ten HIGHs in one category cost only 40 points, so one category's penalty stops at 40.
        assertEquals(60, RiskMath.score(List(10) { Severity.HIGH to Category.APPS }))
        // Five HIGHs in every category bring the score down to 0.
        assertEquals(0, RiskMath.score(Category.entries.flatMap { c -> List(5) { Severity.HIGH to c } }))
    }

    @Test fun locationExpectationAndSeverity() {
        // A location app counts as expected through its maps category, a weather package name or a
        // fitness label; a notes app matches none of these.
        assertTrue(LocationLogic.expected(ApplicationInfo.CATEGORY_MAPS, "com.x", "X"))
        assertTrue(LocationLogic.expected(ApplicationInfo.CATEGORY_UNDEFINED, "com.acme.weather", "Sky"))
        assertTrue(LocationLogic.expected(ApplicationInfo.CATEGORY_UNDEFINED, "com.x", "Fitness Pal"))
        assertFalse(LocationLogic.expected(ApplicationInfo.CATEGORY_UNDEFINED, "com.acme.notes", "Notes"))
        // Background access is WARN even when expected, and HIGH when unexpected from a sideloaded
        // app. Foreground-only access is INFO when unexpected and sideloaded, and OK when
        // expected.
        assertEquals(Severity.WARN, LocationLogic.severity(fine = true, background = true, expected = true, sideloaded = false))
        assertEquals(Severity.HIGH, LocationLogic.severity(fine = true, background = true, expected = false, sideloaded = true))
        assertEquals(Severity.INFO, LocationLogic.severity(fine = true, background = false, expected = false, sideloaded = true))
        assertEquals(Severity.OK, LocationLogic.severity(fine = true, background = false, expected = true, sideloaded = false))
    }

    @Test fun checkLogicBranchesInOrder() {
        assertEquals(Severity.HIGH, CheckLogic.overlay(granted = true, sideloaded = true, accessibility = true))
        assertEquals(Severity.WARN, CheckLogic.overlay(granted = true, sideloaded = false, accessibility = true))
        assertEquals(Severity.INFO, CheckLogic.overlay(granted = true, sideloaded = false, accessibility = false))
        // Without the grant, the overlay check is OK whatever the other flags say.
        assertEquals(Severity.OK, CheckLogic.overlay(granted = false, sideloaded = true, accessibility = true))
        assertEquals(Severity.INFO, CheckLogic.sms(granted = false, sideloaded = true))
        assertEquals(Severity.WARN, CheckLogic.debug(debugSigned = false, debuggable = true, system = true))
        assertEquals(Severity.HIGH, CheckLogic.hidden(sideloaded = false, powerful = true))
        assertEquals(Severity.WARN, CheckLogic.accessibility(sideloaded = false))
    }

    /**
     * An installer of "unknown" or null defers to the initiating package, but a real installer
     * such as the package installer decides on its own.
     */
    @Test fun installSourceFallsBackToTheInitiatorOnlyWhenTheInstallerIsUnknown() {
        assertTrue(InstallSource.isStore("com.android.vending", null))
        assertTrue(InstallSource.isStore(null, "com.amazon.venezia"))
        assertTrue(InstallSource.isStore("unknown", "com.android.vending"))
        assertFalse(InstallSource.isStore("com.android.packageinstaller", "com.android.vending"))
        // The package installer is reported as an APK file; any other unlisted name is shown as it
        // is.
        assertEquals("an APK file", InstallSource.storeName("com.google.android.packageinstaller"))
        assertEquals("com.other.store", InstallSource.storeName("com.other.store"))
    }

    @Test fun plainWordsReplaceTechnicalOnes() {
        assertEquals("ID badge changed: Mail", Plain.simplify("Signing key changed: Mail"))
        assertEquals("3 extra security passes", Plain.simplify("3 user CAs"))
        assertEquals("screen control + texts + hidden icon", Plain.simplify("accessibility + SMS + hidden icon"))
        assertEquals("2 not from an app store app(s)", Plain.simplify("2 sideloaded app(s)"))
        assertEquals("Security update is 865 days old", Plain.simplify("Security patch is 865 days old"))
        val f = Finding(Severity.WARN, "USB debugging ON", "Turn off.")
        // titleFor(true) gives the simplified title, unless an explicit plainTitle overrides it.
        assertEquals("USB test access ON", f.titleFor(true))
        assertEquals("USB debugging ON", f.titleFor(false))
        assertEquals("Own", f.copy(plainTitle = "Own").titleFor(true))
    }
}
