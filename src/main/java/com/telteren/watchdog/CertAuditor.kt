/*
 * Audits device certificate trust in two ways. It reads the AndroidCAStore keystore to list
 * user-added CAs against a digest baseline kept in shared preferences. It also checks each
 * installed package's signing certificates against signer records held in SignatureStore. The
 * package path fetches PackageInfo with signer flags chosen by SDK level, splits current signers
 * from lineage, builds a SignerObservation and passes it to SignerLogic inside store.update, which
 * hands over the mutable record map. auditAll, auditOne, markRemoved and trust change records only
 * inside store.update, while newUserCas rewrites its baseline on every call.
 */
package com.telteren.watchdog

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Combined cert + CA auditing: signer identity/lineage plus the user-trusted CA store. */
class CertAuditor(private val context: Context) {

    private val pm = context.packageManager

    // User CA baseline; signer state lives in SignatureStore.
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val store = SignatureStore.get(context)

    // ---------------------------------------------------------------- CA store

    fun caAudit(): CaReport {
        return try {
            // The keystore must be loaded before aliases can be read, and this store takes a null
            // parameter.
            val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
            val userCas = mutableListOf<CaCert>()
            var systemCount = 0
            var systemExpired = 0
            val now = System.currentTimeMillis()
            for (alias in ks.aliases().asSequence()) {
                // Entries that are not X.509 are skipped entirely, so they appear in neither the
                // user list nor the system count.
                val cert = ks.getCertificate(alias) as? X509Certificate ?: continue
                // Only aliases with the user: prefix count as user-added, and every other alias is
                // counted as a system certificate.
                if (alias.startsWith("user:")) {
                    userCas.add(
                        CaCert(
                            alias,
                            cert.subjectX500Principal.name,
                            cert.issuerX500Principal.name,
                            cert.notBefore.time,
                            cert.notAfter.time,
                            sha256(cert.encoded),
                            true
                        )
                    )
                } else {
                    // System certificates are only counted, and expiry is checked against the
                    // single now taken before the loop.
                    systemCount++
                    if (now > cert.notAfter.time) systemExpired++
                }
            }
            // A null error field marks a successful read, which the catch branch tells apart from
            // an empty store by setting the exception's simple name.
            CaReport(userCas.sortedBy { it.name.lowercase() }, systemCount, systemExpired, null)
        } catch (e: Exception) {
            // Surface the failure instead of presenting it as a clean "no CAs" pass.
            CaReport(emptyList(), 0, 0, e.javaClass.simpleName)
        }
    }

    /** User CAs present now but absent from the previously stored baseline. On the
     *  very first run there is no baseline, so nothing is reported as new.
     *  Always refreshes the baseline to the current set. */
    fun newUserCas(report: CaReport): List<CaCert> {
        // A null default separates a store that has never been saved from a saved empty set. After
        // an empty set is stored, any user CA that appears later is reported as new.
        val known = prefs.getStringSet(KEY_USER_CAS, null)
        val current = report.userCas.map { it.sha256 }.toSet()
        // The baseline is overwritten before the comparison, so a second call with the same report
        // returns an empty list. Because apply writes asynchronously, the new value is visible in
        // memory at once.
        prefs.edit().putStringSet(KEY_USER_CAS, current).apply()
        if (known == null) return emptyList()
        // For example, if the known set is {A} and the report holds A and B, only B's CaCert is
        // returned.
        return report.userCas.filter { it.sha256 !in known }
    }

    // ---------------------------------------------------------------- package auditing

    private fun x509(sig: Signature): X509Certificate? {
        return try {
            // Parse failures become null so that callers can drop them with mapNotNull.
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(sig.toByteArray())) as X509Certificate
        } catch (e: Exception) {
            null
        }
    }

    /**
     * On API 28 and later this flag fills signingInfo; on older levels it fills signatures.
     * signersOf reads whichever field matches the same SDK check.
     */
    private fun sigFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /** All installed packages, with signer info. */
    private fun packages(): List<PackageInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and later require the PackageInfoFlags wrapper, so the int flag is widened to
            // Long.
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(sigFlag().toLong()))
        } else {
            @Suppress("DEPRECATION") pm.getInstalledPackages(sigFlag())
        }

    private fun packageInfo(pkg: String): PackageInfo? =
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(sigFlag().toLong()))
            } else {
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, sigFlag())
            }
        } catch (e: Exception) {
            // An unknown or uninstalled package yields null, which makes auditOne and trust return
            // early.
            null
        }

    /** Installing app's package, best-effort. */
    private fun installerOf(pkg: String): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val src = pm.getInstallSourceInfo(pkg)
                // The installing package is preferred, the initiating package is the fallback, and
                // "unknown" is the last resort.
                src.installingPackageName ?: src.initiatingPackageName ?: "unknown"
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg) ?: "unknown"
            }
        } catch (e: Exception) {
            "unknown"
        }
    }

    /** Current signers and declared lineage for one PackageInfo. */
    private fun signersOf(p: PackageInfo): Pair<List<Signature>, List<Signature>> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A null signingInfo gives empty signers, which makes auditPackage skip the package.
            val info = p.signingInfo ?: return Pair(emptyList(), emptyList())
            if (info.hasMultipleSigners()) {
                // Multiple signers carry no lineage.
                Pair(info.apkContentsSigners?.toList() ?: emptyList(), emptyList())
            } else {
                // The platform orders signing history from oldest to newest, so the last entry is
                // the current signer. For a history of three certificates, the current signer is
                // the third, the lineage holds all three and lineageLength comes out as 2.
                val history = info.signingCertificateHistory?.toList() ?: emptyList()
                if (history.isEmpty()) Pair(emptyList(), emptyList())
                else Pair(listOf(history.last()), history)
            }
        } else {
            @Suppress("DEPRECATION")
            Pair(p.signatures?.toList() ?: emptyList(), emptyList())
        }
    }

    private fun versionCodeOf(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()

    /** Everything observed about one package this run, in one shape. */
    private fun observe(p: PackageInfo, current: List<Signature>, lineage: List<Signature>): SignerObservation =
        SignerObservation(
            signers = current.map { sha256(it.toByteArray()) }.sorted(),
            lineage = lineage.map { sha256(it.toByteArray()) },
            versionCode = versionCodeOf(p),
            lastUpdateTime = p.lastUpdateTime,
            installer = installerOf(p.packageName),
            now = System.currentTimeMillis()
        )

    /** True once any signer record has been stored. */
    fun hasBaseline(): Boolean = store.all().isNotEmpty()

    /** Audit one package. Mutates [records] (the in-progress snapshot) and returns the
     *  display result, or null if the package has no usable signer info. Persistence
     *  is the caller's job via store.update. */
    private fun auditPackage(p: PackageInfo, records: MutableMap<String, SignerRecord>): SignerAudit? {
        // Packages without applicationInfo are skipped, because the flags and label below depend
        // on it.
        val ai = p.applicationInfo ?: return null
        val (cur, lin) = signersOf(p)
        if (cur.isEmpty()) return null

        // Certificates that fail to parse are dropped here. The DN, expiry and debug checks
        // therefore cover only parsed certificates, while the digests in obs cover every signer.
        val certs = cur.mapNotNull { x509(it) }
        val obs = observe(p, cur, lin)

        val dn = certs.map { it.subjectX500Principal.name }
        val system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0

        // Baseline verdict.
        val pkg = p.packageName
        val current = records[pkg]
        // compare returns the baseline verdict and the new record. Writing the record back into
        // the map is what lets store.update persist it.
        val (baseline, updated) = SignerLogic.compare(current, obs, pkg)
        records[pkg] = updated

        // Certificate checks computed locally.
        val label = ai.loadLabel(pm).toString()
        // If no certificate parsed, this is 0L rather than a real expiry time.
        val minExpiry = certs.minOfOrNull { it.notAfter.time } ?: 0L
        val debug = dn.any { cnOf(it).contains("Android Debug", ignoreCase = true) }
        val testKey = dn.any { isAospTestDn(it) }
        val expired = certs.any { obs.now > it.notAfter.time }
        // More than one current signer can only arise from the multiple-signers branch of
        // signersOf or from the pre-28 signatures array.
        val multiple = cur.size > 1
        // Clamped so that an empty lineage gives 0 instead of -1.
        val lineageLen = (lin.size - 1).coerceAtLeast(0)
        // Previous signers: the stored baseline, or on a change the alert's recorded old set.
        val prevSigners = when {
            // When the verdict is CHANGED, the old set is taken from the alert's recorded old
            // signers, because the stored record may already hold the new ones. Otherwise the
            // prior record's signers are used.
            baseline != Baseline.CHANGED -> current?.signers ?: emptyList()
            else -> updated.alert?.old ?: current?.signers ?: emptyList()
        }

        return SignerAudit(
            packageName = pkg,
            label = label,
            system = system,
            installer = obs.installer,
            sha256 = obs.signers,
            subjects = dn,
            notAfter = minExpiry,
            debug = debug,
            testKey = testKey,
            expired = expired,
            multipleSigners = multiple,
            rotationHistory = lineageLen,
            baseline = baseline,
            previousSha256 = prevSigners,
            debuggable = (ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
            versionCode = obs.versionCode,
            firstSeen = updated.firstSeen
        )
    }

    /** Audit all installed packages, persisting baseline + history changes. Removed
     *  packages are recorded as uninstalled (state retained) and excluded from results. */
    fun auditAll(): List<SignerAudit> {
        val installed = packages()
        val audits = store.update { recs ->
            // Mark uninstalled packages, keeping their records.
            val presentPkgs = installed.map { it.packageName }.toSet()
            // The keys are copied into a list before records in the same map are replaced, which
            // avoids modifying the map while iterating its key view. Removed records are kept, not
            // deleted.
            for (gone in recs.keys.filter { it !in presentPkgs }) {
                recs[gone] = SignerLogic.removed(recs[gone]!!)
            }
            val out = mutableListOf<SignerAudit>()
            for (p in installed) {
                // This app's own package is never audited, so no record is ever created for it.
                if (p.packageName == context.packageName) {
                    // Skip this app itself.
                    continue
                }
                try {
                    // A failure in one package drops only that package from the results; records
                    // already written in this pass stay.
                    auditPackage(p, recs)?.let { out.add(it) }
                } catch (e: Exception) {
                    // A per-package failure must not abort the whole scan.
                }
            }
            out
        }
        // Higher severity ordinals come first, and ties are ordered by label, ignoring case.
        return audits.sortedWith(
            compareByDescending<SignerAudit> { it.severity.ordinal }.thenBy { it.label.lowercase() }
        )
    }

    /** Audit for one package. Persists baseline + history. */
    fun auditOne(pkg: String): SignerAudit? {
        val p = packageInfo(pkg) ?: return null
        // The lambda's value is returned, so a package with no usable signer info gives null after
        // its record is left untouched.
        return store.update { recs -> auditPackage(p, recs) }
    }

    /** Mark a package uninstalled, retaining its record. */
    fun markRemoved(pkg: String) {
        // Nothing is written for a package that has no record.
        store.update { recs -> recs[pkg]?.let { recs[pkg] = SignerLogic.removed(it) } }
    }

    /** Re-bless a package's CURRENT signers as the new baseline. */
    fun trust(pkg: String) {
        // Signers are read fresh, so the baseline becomes whatever is installed right now.
        val p = packageInfo(pkg) ?: return
        val (cur, lin) = signersOf(p)
        val obs = observe(p, cur, lin)
        // An existing record goes through SignerLogic.trust. With no record yet, compare against
        // null produces a first record, and its verdict is discarded.
        store.update { recs ->
            recs[pkg] = recs[pkg]?.let { SignerLogic.trust(it, obs) }
                ?: SignerLogic.compare(null, obs, pkg).second
        }
    }

    fun openAlertCount(): Int = store.openAlerts()

    companion object {
        const val PREFS = "watchdog_certs"
        private const val KEY_USER_CAS = "known_user_cas"

        // The value is inserted into the pattern without escaping. It matches key=value only as a
        // whole comma-separated component, with optional spaces around it.
        private fun has(s: String, k: String, v: String): Boolean =
            Regex("(^|,)\\s*$k=$v\\s*(,|$)").containsMatchIn(s)

        // All four attributes must be present. A DN with only CN=Android, for example, does not
        // match.
        fun isAospTestDn(dn: String): Boolean =
            has(dn, "CN", "Android") && has(dn, "OU", "Android") &&
                has(dn, "O", "Android") && has(dn, "L", "Mountain View")

        fun sha256(bytes: ByteArray): String {
            val md = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each digest byte becomes two uppercase hex digits joined by colons, for example
            // "0A:FF:…", 32 pairs in total.
            return md.joinToString(":") { "%02X".format(it) }
        }

        /** Compact, stable prefix of a digest for user-facing text. */
        fun short(sha: String): String = sha.replace(":", "").take(16)
    }
}

/*
 * Reduces a distinguished-name string to one short display label, taking only the first matching
 * attribute value.
 */
/** Pull a friendly Common Name out of an X.500 principal string. */
fun cnOf(dn: String): String {
    // Quick-and-dirty: find CN=..., else O=..., else the whole dn
    val cnRegex = Regex("CN=([^,]+)")
    val m = cnRegex.find(dn)
    if (m != null) return m.groupValues[1].trim()
    // For example, "O=Example Org,C=US" has no CN, so it yields "Example Org", ending at the
    // comma.
    return Regex("O=([^,]+)").find(dn)?.groupValues?.get(1)?.trim() ?: dn
}
