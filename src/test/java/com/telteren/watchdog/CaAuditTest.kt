/*
 * Checks the CA audit against a stub keystore provider whose user certificates live in a temporary
 * folder. A user CA must be listed by name and alias and give a HIGH finding that points to
 * trusted credentials. It must also be reported as new only once. An unreadable store must show up
 * as an error finding, not as an empty list of user CAs.
 */
package com.telteren.watchdog

import com.telteren.watchdog.TestDevice.app
import com.telteren.watchdog.stubs.AndroidCAStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class CaAuditTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun device() {
        TestDevice.reset()
        System.setProperty(AndroidCAStoreProvider.USER_DIR, tmp.root.path)
    }

    @Test fun userCasAreListedWithHighFindingsAndANewOneIsReportedOnce() {
        TestDevice.addUserCa(tmp.root, "corp", "userca")
        val auditor = CertAuditor(app)
        val ca = auditor.caAudit()
        assertNull(ca.error)
        assertEquals(listOf("Corp Proxy CA"), ca.userCas.map { it.name })
        assertEquals("user:corp", ca.userCas.single().alias)
        assertTrue(ca.systemCount > 0)
        val finding = SecurityScanner(app).scan().findings.single { it.category == Category.CERTS && it.title.startsWith("User CA") }
        assertEquals(Severity.HIGH, finding.severity)
        assertEquals(Fix.TRUSTED_CREDENTIALS, finding.fix)

        // The CAs in the first audit are already known, so none count as new.
        assertEquals(emptyList<CaCert>(), auditor.newUserCas(ca))
        TestDevice.addUserCa(tmp.root, "extra", "acme")
        val grown = auditor.caAudit()
        assertEquals(listOf("Acme Apps"), auditor.newUserCas(grown).map { it.name })
        // Asking again with the same audit returns nothing, so each new CA is reported once.
        assertEquals(emptyList<CaCert>(), auditor.newUserCas(grown))
    }

    @Test fun anUnreadableStoreIsReportedNotPassedAsClean() {
        // Without the provider the keystore cannot be loaded, and the scan must say so.
        Security.removeProvider(AndroidCAStoreProvider.NAME)
        val r = SecurityScanner(app).scan()
        assertEquals("KeyStoreException", r.ca.error)
        val t = r.findings.map { it.title }
        assertTrue("CA store unreadable" in t && "No user CA certificates" !in t)
    }
}
