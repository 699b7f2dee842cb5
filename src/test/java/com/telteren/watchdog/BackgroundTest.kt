/*
 * Runs the security worker directly and checks what it posts, then checks how the periodic and
 * on-demand jobs are queued. The CA store stub reads user certificates from a temporary folder,
 * set as a system property before each test. The first run posts no new-app, review or signing
 * alerts. After a new app, a changed key and a user CA, the second run posts one alert for each
 * plus a score. A third run with nothing changed posts nothing.
 */
package com.telteren.watchdog

import android.app.NotificationManager
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.stubs.AndroidCAStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun device() {
        TestDevice.reset()
        System.setProperty(AndroidCAStoreProvider.USER_DIR, tmp.root.path)
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Titles come from the standard android.title extra of each posted notification.
     */
    private fun titles() = notifications().map { it.extras.getString("android.title") }
    /**
     * Calls doWork inside runBlocking so the test gets the worker's result synchronously.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SecurityScanWorker>(app).build().doWork() }

    @Test fun workerIsSilentFirstThenNotifiesInstallsKeyChangesCasAndHighRise() {
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "acme")
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertTrue(titles().toString(), titles().none { it!!.startsWith("New app") || it.startsWith("Review") || it.contains("Signing") })
        // Clears posted notifications so the next run's titles are checked on their own.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        TestDevice.install("com.example.notes", "Notes")
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "other")
        TestDevice.addUserCa(tmp.root, "corp", "userca")
        runWorker()
        val t = titles()
        assertTrue(t.toString(), "New app found: Notes" in t && "🚨 Signing key changed: Acme Mail" in t &&
            "⚠️ New CA certificate installed: Corp Proxy CA" in t && t.any { it!!.startsWith("Security Score ") })
        assertEquals(setOf("install_alerts", "cert_alerts", "scan_results"), notifications().map { it.channelId }.toSet())

        app.getSystemService(NotificationManager::class.java).cancelAll()
        runWorker()
        assertEquals(emptyList<String>(), titles())
    }

    @Test fun scheduleKeepsOnePeriodicJobAndRunNowReplacesAPendingOne() {
        val wm = WorkManager.getInstance(app)
        SecurityScanWorker.schedule(app)
        val first = wm.getWorkInfosForUniqueWork("watchdog_periodic_scan").get().single()
        SecurityScanWorker.schedule(app)
        // Scheduling twice keeps the same work id, so only one periodic job exists.
        assertEquals(first.id, wm.getWorkInfosForUniqueWork("watchdog_periodic_scan").get().single().id)
        assertEquals(WorkInfo.State.ENQUEUED, first.state)

        Settings.Global.putInt(app.contentResolver, "adb_enabled", 1)
        SecurityScanWorker.runNow(app)
        // Two runNow calls still leave a single entry under the unique name watchdog_now.
        SecurityScanWorker.runNow(app)
        val now = { wm.getWorkInfosForUniqueWork("watchdog_now").get().single() }
        TestDevice.waitFor("the on-demand scan") { now().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, now().state)
    }
}
