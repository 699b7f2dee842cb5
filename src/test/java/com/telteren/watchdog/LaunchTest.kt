/*
 * Launches MainActivity cold and checks three things: the header and tab names appear, the first
 * scan replaces the Scanning… state with a score, and the periodic scan is enqueued as unique work
 * exactly once.
 */
package com.telteren.watchdog

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.telteren.watchdog.TestDevice.shows
import com.telteren.watchdog.TestDevice.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before fun device() = TestDevice.reset()

    @Test fun launchShowsHeaderTabsAndFirstScanAndSchedulesWorker() {
        TestDevice.install("com.example.notes", "Notes")
        // No wait follows setup(), so the header and tabs must be on screen straight away.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(TestDevice.texts().toString(), shows("🛡️ Watchdog") && shows("v4.1"))
        listOf("Home", "Apps", "Checks", "Certs", "Bot").forEach { assertTrue(it, shows(it)) }
        waitFor("the first scan") { shows("Security score") }
        assertTrue(!shows("Scanning…") && shows("Grade "))
        val work = WorkManager.getInstance(TestDevice.app).getWorkInfosForUniqueWork("watchdog_periodic_scan").get()
        // single() fails unless exactly one work item carries this unique name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
