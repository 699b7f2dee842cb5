/*
 * Drives the Apps tab on a simulated device with three apps, one of them sideloaded with overlay
 * and SMS grants. It checks that denied usage access shows a prompt and that search filters the
 * list. It also checks that selecting the risky app re-audits just that app. Cleaning all three
 * must open each app's details screen in turn, moving on only after the user returns.
 */
package com.telteren.watchdog

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppsTabTest {
    @Before fun device() {
        TestDevice.reset()
        TestDevice.install("com.example.notes", "Notes")
        TestDevice.install("com.example.camera", "Camera Pro")
        TestDevice.install("com.shady.flash", "Flashlight", installer = "com.google.android.packageinstaller",
            granted = listOf(SYSTEM_ALERT_WINDOW, READ_SMS))
    }

    /**
     * Takes the next started intent, asserts it targets the app details screen, and returns the
     * package name from its package: URI.
     */
    private fun opened() = nextStarted()!!.let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action); it.data!!.schemeSpecificPart }

    @Test fun searchSelectReauditAndCleanOneAppPerReturn() {
        // Setting the usage stats app-op to ignored makes the tab show its Usage Access prompt.
        shadowOf(TestDevice.app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), TestDevice.app.packageName, AppOpsManager.MODE_IGNORED)
        val c = TestDevice.launch()
        click("Apps")
        assertTrue(shows("Allow Usage Access"))
        TestDevice.type("Search apps", "flash")
        assertTrue(TestDevice.texts().toString(), shows("Flashlight · risk") && !shows("Notes · risk"))
        // Empties the field now showing flash, so all three apps are listed again.
        TestDevice.type("flash", "")
        click("Select risky")
        assertTrue(shows("1 selected"))
        click("Scan (1)")
        TestDevice.waitFor("the re-audit") { shows("Scan results (1)") }

        click("Select all")
        assertTrue(shows("3 selected"))
        // Drains intents started earlier, so opened() sees only those from the clean-up.
        while (nextStarted() != null) Unit
        click("Clean (3)")
        // The clean-up is expected to visit Camera Pro, then Flashlight, then Notes.
        assertEquals("com.example.camera", opened())
        assertTrue(shows("Cleaning 1 of 3: Camera Pro"))
        TestDevice.returnTo(c)
        assertEquals("com.shady.flash", opened())
        TestDevice.returnTo(c)
        assertEquals("com.example.notes", opened())
        TestDevice.returnTo(c)
        // After the third return nothing else opens and the progress line is gone.
        assertEquals(null, nextStarted())
        assertFalse(shows("Cleaning"))
    }
}
