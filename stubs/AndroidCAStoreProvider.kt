/*
 * Stand-in for the device: Android's "AndroidCAStore" KeyStore exists only on a phone, and
 * Robolectric has none. Tests and the start example register this provider in the device's place
 * (install()). It serves real X.509 certificates: "system:" aliases from the JDK's own cacerts
 * store, and "user:" aliases from the PEM files in the folder that the system property
 * watchdog.userCaDir names. It is read-only: only the members CertAuditor calls do any work.
 */
package com.telteren.watchdog.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidCAStoreProvider : Provider(NAME, "1.0", "Stand-in for Android's AndroidCAStore") {
    init {
        put("KeyStore.AndroidCAStore", Spi::class.java.name)
    }

    class Spi : KeyStoreSpi() {
        private val certs = LinkedHashMap<String, Certificate>()

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            certs.clear()
            val jdk = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
            for (alias in jdk.aliases()) jdk.getCertificate(alias)?.let { certs["system:$alias"] = it }
            val dir = System.getProperty(USER_DIR) ?: return
            val x509 = CertificateFactory.getInstance("X.509")
            File(dir).listFiles { f -> f.name.endsWith(".pem") }?.sortedBy { it.name }?.forEach { f ->
                certs["user:${f.nameWithoutExtension}"] = f.inputStream().use { x509.generateCertificate(it) }
            }
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(certs.keys.toList())
        override fun engineGetCertificate(alias: String): Certificate? = certs[alias]
        override fun engineContainsAlias(alias: String) = alias in certs
        override fun engineSize() = certs.size
        override fun engineIsCertificateEntry(alias: String) = alias in certs
        override fun engineIsKeyEntry(alias: String) = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = certs.entries.firstOrNull { it.value == cert }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
        override fun engineDeleteEntry(alias: String) = readOnly()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()

        private fun readOnly(): Nothing = throw UnsupportedOperationException("the stand-in CA store is read-only")
    }

    companion object {
        const val NAME = "AndroidCAStoreStandIn"
        /** The system property naming the folder of user-installed CA PEM files. */
        const val USER_DIR = "watchdog.userCaDir"

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidCAStoreProvider())
        }
    }
}
