/*
 * Tests signer baselines. The first audit records an app's certificate hash in
 * signer_records.json, and later audits compare against it. A different key becomes CHANGED, with
 * the old hash kept. A key that follows from the app's signing history counts as ROTATED, and a
 * debug certificate is HIGH. Records from legacy SharedPreferences are migrated, including those
 * for apps no longer installed.
 */
package com.telteren.watchdog

import android.app.NotificationManager
import android.content.Context
import com.telteren.watchdog.TestDevice.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertAuditorTest {
    @Before fun device() = TestDevice.reset()

    private fun baselineOf(pkg: String) = CertAuditor(app).auditAll().single { it.packageName == pkg }.baseline
    /**
     * Resetting between audits means an UNCHANGED result proves the record was read back from
     * storage.
     */
    private fun newStore() = TestDevice.reset()

    @Test fun baselinePersistsAndAnotherKeyIsChangedWithHighFindingAndNotification() {
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "acme")
        assertEquals(Baseline.NEW, baselineOf("com.acme.mail"))
        assertTrue(File(app.filesDir, "signer_records.json").readText().contains("com.acme.mail"))

        newStore()
        assertEquals(Baseline.UNCHANGED, baselineOf("com.acme.mail"))

        TestDevice.install("com.acme.mail", "Acme Mail", cert = "other")
        newStore()
        val changed = CertAuditor(app).auditAll().single()
        assertEquals(Baseline.CHANGED, changed.baseline)
        // previousSha256 holds the hash recorded before the key changed.
        assertEquals(listOf(CertAuditor.sha256(TestDevice.certDer("acme"))), changed.previousSha256)

        val report = SecurityScanner(app).scan()
        assertTrue(report.findings.any { it.severity == Severity.HIGH && it.title == "Signing key changed: Acme Mail" })
        // Calling twice for one report must post only once.
        SecurityScanWorker.notifyCertIssues(app, report)
        SecurityScanWorker.notifyCertIssues(app, report)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
    }

    @Test fun officialRotationIsRotatedAndDebugCertIsFlagged() {
        TestDevice.install("com.acme.maps", cert = "acme")
        TestDevice.install("com.dev.tool", cert = "debug")
        CertAuditor(app).auditAll()
        // The history lists both keys, so moving from the recorded key to the new one is a
        // rotation, not a change.
        TestDevice.install("com.acme.maps", cert = "other", history = listOf("acme", "other"))
        val audits = CertAuditor(app).auditAll().associateBy { it.packageName }
        assertEquals(Baseline.ROTATED, audits["com.acme.maps"]!!.baseline)
        // With two keys in the history the rotation count is 1.
        assertEquals(1, audits["com.acme.maps"]!!.rotationHistory)
        assertTrue(audits["com.dev.tool"]!!.debug)
        assertEquals(Severity.HIGH, audits["com.dev.tool"]!!.severity)
    }

    @Test fun uninstalledAppKeepsItsRecordAndLegacyPrefsMigrate() {
        val acme = CertAuditor.sha256(TestDevice.certDer("acme"))
        // The legacy prefs hold a baseline map and an alert map; com.gone has no installed app.
        app.getSharedPreferences("watchdog_certs", Context.MODE_PRIVATE).edit()
            .putString("baseline", """{"com.acme.mail":["$acme"],"com.gone":["AA"]}""")
            .putString("alerts", """{"com.gone":{"old":["AA"],"new":["BB"],"t":5}}""").commit()
        TestDevice.install("com.acme.mail", cert = "acme")
        assertEquals(Baseline.UNCHANGED, baselineOf("com.acme.mail"))
        val gone = SignatureStore.get(app).getRecord("com.gone")!!
        assertEquals(false, gone.installed)
        // The legacy alert's t value becomes the migrated record's alert time.
        assertEquals(5L, gone.alert!!.time)
    }
}
