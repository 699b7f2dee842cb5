/*
 * Runs SecurityScanner.scan() on a Robolectric device set up through TestDevice and checks the
 * findings by title, the per-app results and the stalkerware list. Device settings and installed
 * packages are changed before each scan. The score comparison in the second test relies on
 * scanning the same device before and after one more install.
 */
package com.telteren.watchdog

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.provider.Settings
import com.telteren.watchdog.TestDevice.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityScannerTest {
    @Before fun device() = TestDevice.reset()

    private fun titles(r: ScanReport) = r.findings.map { it.title }

    @Test fun deviceScanReportsEveryCheckWithScoreAndGrade() {
        // Setting adb_enabled to 1 and turning private DNS off should produce the USB debugging
        // WARN and the Private DNS finding.
        Settings.Global.putInt(app.contentResolver, "adb_enabled", 1)
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "off")
        val r = SecurityScanner(app).scan()
        val t = titles(r)
        assertTrue(t.toString(), t.any { it.startsWith("Security patch") })
        // Either lock title is accepted, so the test holds whatever lock state the device reports.
        assertTrue(t.toString(), t.any { it == "No secure screen lock" || it == "Screen lock on" })
        assertTrue(t.toString(), t.any { it.contains("ncrypt") })
        assertTrue(r.findings.any { it.title == "USB debugging ON" && it.severity == Severity.WARN && it.fix == Fix.DEV_OPTIONS })
        assertTrue(t.toString(), t.any { it.contains("keys") })
        assertTrue(t.toString(), t.any { it.contains("Play Protect") })
        assertTrue(t.toString(), "Private DNS off" in t)
        assertTrue(r.score in 0..100)
        // The stable sort leaves the list unchanged only if the findings already run from most to
        // least severe.
        assertEquals(r.findings.sortedByDescending { it.severity.ordinal }, r.findings)
    }

    @Test fun sideloadedOverlaySmsAppIsFlaggedAndLowersTheScore() {
        TestDevice.install("com.example.notes", "Notes")
        val clean = SecurityScanner(app).scan()
        assertTrue("Apps look clean" in titles(clean))

        // The package installer put this app on the device, so it counts as sideloaded; the
        // overlay and SMS grants add to its risk.
        TestDevice.install("com.shady.flash", "Flashlight", installer = "com.google.android.packageinstaller",
            granted = listOf(SYSTEM_ALERT_WINDOW, READ_SMS))
        val r = SecurityScanner(app).scan()
        val a = r.apps.single { it.packageName == "com.shady.flash" }
        // SMS permissions are reported by their short names, without the android.permission
        // prefix.
        assertTrue(a.sideloaded && a.overlay && a.smsGranted == listOf("READ_SMS"))
        assertEquals(Severity.HIGH, a.smsSeverity)
        assertEquals(Severity.WARN, a.overlaySeverity)
        assertTrue(a.risk >= 3)
        val t = titles(r)
        assertTrue(t.toString(), "Flashlight" in t && "Overlay risk: 1 app(s)" in t &&
            "SMS access: 1 non-default app(s)" in t && "1 sideloaded app(s)" in t)
        assertTrue("Apps look clean" !in t)
        assertTrue(r.score < clean.score)
    }

    @Test fun hiddenScreenReadingTrackerIsAStalkerwarePattern() {
        // No installer and no launcher entry make the app hidden, and the secure setting lists its
        // service as an enabled accessibility service.
        TestDevice.install("com.spy.sync", "Sync Service", installer = null, launcher = false,
            granted = listOf(READ_SMS, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.spy.sync/.Svc")
        val r = SecurityScanner(app).scan()
        val a = r.apps.single()
        assertTrue(a.hidden && a.accessibility && a.backgroundLocation)
        assertEquals(listOf("accessibility", "SMS", "background location", "hidden icon"), a.stalkerCaps)
        // Accessibility, SMS, background location and a hidden icon together score 5 of 10.
        assertEquals(5, a.stalkerScore)
        assertEquals(listOf(a), r.stalkerware)
        val t = titles(r)
        assertTrue(t.toString(), "Stalkerware pattern: Sync Service (5/10)" in t && "1 hidden app(s)" in t &&
            "Accessibility ON: 1 app(s)" in t && "Location monitoring: 1 app(s)" in t)
        assertEquals(Severity.HIGH, r.findings.single { it.title == "1 hidden app(s)" }.severity)
    }
}
