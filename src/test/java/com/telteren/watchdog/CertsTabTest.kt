/*
 * Walks the Certs tab's guided clean-up with one user CA and one app whose signing key changed
 * since its baseline, which makes two steps. Each step opens its settings screen, and the next
 * opens only after the user returns. Deleting the CA file before returning makes the final rescan
 * report no user CAs. The view filters then hide or show the app.
 */
package com.telteren.watchdog

import android.provider.Settings
import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.TestDevice.click
import com.telteren.watchdog.TestDevice.nextStarted
import com.telteren.watchdog.TestDevice.shows
import com.telteren.watchdog.stubs.AndroidCAStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertsTabTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun device() {
        TestDevice.reset()
        System.setProperty(AndroidCAStoreProvider.USER_DIR, tmp.root.path)
        TestDevice.addUserCa(tmp.root, "corp", "userca")
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "acme")
        // Recording the first key before reinstalling with another makes the app show as KEY
        // CHANGED.
        CertAuditor(app).auditAll()
        TestDevice.install("com.acme.mail", "Acme Mail", cert = "other")
    }

    @Test fun guidedCleanUpOpensEachStepAdvancesOnReturnAndRescans() {
        val c = TestDevice.launch()
        click("Certs")
        assertTrue(shows("Attention needed") && shows("Corp Proxy CA") && shows("KEY CHANGED"))
        click("Start clean-up (2)")
        assertEquals("com.android.settings.TRUSTED_CREDENTIALS_USER", nextStarted()!!.action)
        assertTrue(shows("Waiting for you to finish in Settings"))
        // Deleting the PEM plays the user removing the CA in Settings, so the rescan finds none.
        File(tmp.root, "corp.pem").delete()
        TestDevice.returnTo(c)
        nextStarted()!!.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.acme.mail", it.dataString)
        }
        TestDevice.returnTo(c)
        TestDevice.waitFor("the rescan") { shows("No user CAs") }
        assertTrue(!shows("Waiting for you"))

        click("System")
        // The System filter lists nothing on this device, while All brings the app back.
        assertTrue(shows("Nothing to show in this view"))
        click("All")
        assertTrue(shows("Acme Mail"))
    }
}
