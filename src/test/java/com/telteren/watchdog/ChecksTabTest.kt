/*
 * Tests the Checks tab with one app whose signing key changed and one sideloaded app granted
 * overlay. Filter chips show counts for the categories that have findings, and rows open details
 * or fix screens. Trusting the new key must make both the rescan and a fresh audit see the signer
 * as unchanged.
 */
package com.telteren.watchdog

import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.provider.Settings
import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.TestDevice.click
import com.telteren.watchdog.TestDevice.nextStarted
import com.telteren.watchdog.TestDevice.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChecksTabTest {
    @Before fun device() {
        TestDevice.reset()
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "acme")
        CertAuditor(app).auditAll()
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "other")
        TestDevice.install("com.shady.flash", "Flashlight", installer = "com.google.android.packageinstaller",
            granted = listOf(SYSTEM_ALERT_WINDOW))
    }

    @Test fun chipsCountAndRowsOpenFixAndDetails() {
        TestDevice.launch()
        click("Checks")
        listOf("Signatures (1)", "Overlay (1)", "Sideloaded (1)", "Debug builds", "SMS", "Location", "Accessibility", "Hidden")
            .forEach { assertTrue(it, shows(it)) }
        assertTrue(shows("Signer CHANGED") && shows("Trust new key"))
        // Details opens the settings page of the app whose signer changed.
        click("Details")
        assertEquals("package:com.acme.mail", nextStarted()!!.dataString)
        click("Overlay (1)")
        assertTrue(shows("Granted") && shows("Flashlight"))
        // Fix on the overlay row opens the system overlay permission screen.
        click("Fix")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted()!!.action)
    }

    @Test fun trustNewKeyMakesTheRescanUnchanged() {
        TestDevice.launch()
        click("Checks")
        click("Trust new key")
        TestDevice.waitFor("the rescan") { !shows("Signer CHANGED") }
        // Once the key is trusted, the Signatures chip loses its count.
        assertTrue(shows("Signatures") && !shows("Signatures (1)"))
        // A fresh audit confirms the stored baseline now matches the new key.
        assertEquals(Baseline.UNCHANGED, CertAuditor(app).auditAll().single { it.packageName == "com.acme.mail" }.baseline)
    }
}
