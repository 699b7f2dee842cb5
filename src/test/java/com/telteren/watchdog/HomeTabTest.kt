/*
 * Exercises the Home tab through its Compose semantics: score and grade match a fresh
 * SecurityScanner run, dialogs open and close, and the fix and export buttons start the right
 * intents. It also checks that the what's-new notice and Simple Mode survive an activity restart.
 * Each test starts from TestDevice.reset() with one store-installed app.
 */
package com.telteren.watchdog

import android.app.admin.DevicePolicyManager
import android.content.Intent
import com.telteren.watchdog.TestDevice.click
import com.telteren.watchdog.TestDevice.nextStarted
import com.telteren.watchdog.TestDevice.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTabTest {
    @Before fun device() {
        TestDevice.reset()
        TestDevice.install("com.example.notes", "Notes")
    }

    @Test fun homeShowsScoreChipsHintsWhatsNewAndFixes() {
        val c = TestDevice.launch()
        val report = SecurityScanner(TestDevice.app).scan()
        assertTrue(shows("Grade ${gradeOf(report.score)}") && shows("${report.score}"))
        assertTrue(shows("${report.high} HIGH") && shows("${report.warn} WARN"))
        click("ⓘ")
        assertTrue(TestDevice.texts().toString(), shows(Glossary.ALERT_WARN.text))
        click("OK")
        assertFalse(shows(Glossary.ALERT_WARN.text))

        // Activity checking is not enabled in this class, so the first lock-screen candidate, the
        // set-password screen, is the one started.
        click("Fix: Set screen lock")
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextStarted()!!.action)

        assertTrue(shows("What's new in 4.1"))
        click("OK")
        assertFalse(shows("What's new in 4.1"))
        // Destroying and relaunching the activity shows that the dismissal was stored, not just
        // held in memory.
        c.pause().stop().destroy()
        TestDevice.launch()
        assertFalse(shows("What's new in 4.1"))
    }

    @Test fun exportSharesTheReportWithEverySection() {
        TestDevice.launch()
        click("Export report")
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent, and the report text sits in that inner intent's
        // EXTRA_TEXT.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only Notes is installed, so the apps section counts one non-system app.
        listOf("WATCHDOG SECURITY REPORT", "== FINDINGS ==", "== CA CERTIFICATES ==", "== STALKERWARE CHECK ==",
            "== APP SIGNING CERTIFICATES ==", "== SIGNATURE MONITORING ==", "== DEBUG BUILDS ==", "== OVERLAY",
            "== SMS ACCESS", "== LOCATION ==", "== ACCESSIBILITY SERVICES ==", "== HIDDEN APPS", "== SIDELOADED APPS ==",
            "== APPS (1 non-system) ==", "Notes (com.example.notes)").forEach { assertTrue(it, it in text) }
    }

    @Test fun simpleModeIsSavedAndUsedAcrossScreens() {
        val c = TestDevice.launch()
        assertTrue(shows("Apps look clean"))
        click("Simple Mode: off")
        assertTrue(TestDevice.texts().toString(), shows("Simple Mode: on") && shows("Your apps look fine") && !shows("Apps look clean"))
        // Simple Mode must still be on after a relaunch, must reach the Checks tab's labels, and
        // must be readable through Prefs.
        c.pause().stop().destroy()
        TestDevice.launch()
        assertTrue(TestDevice.texts().toString(), shows("Your apps look fine"))
        click("Checks")
        assertTrue(shows("ID badges") && shows("Not from a store"))
        assertTrue(Prefs.simple(TestDevice.app))
    }
}
