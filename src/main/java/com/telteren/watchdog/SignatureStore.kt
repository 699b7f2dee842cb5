/*
 * Keeps one SignerRecord per package in an AtomicFile JSON document under filesDir, shared through
 * the single instance returned by get. The first access parses the file into an in-memory map, and
 * all later reads and updates use that map. update lets a caller edit the map and then writes the
 * whole map back. When the file is absent, unreadable or holds no records, load imports the
 * baseline and alerts from the older "watchdog_certs" SharedPreferences and saves them, unless
 * they were imported before. The public read and update methods are synchronized on the instance,
 * so load and save run under that lock.
 */
package com.telteren.watchdog

import android.content.Context
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Per-app signing records + lineage, backed by an atomic JSON file.
 * Migrates legacy `watchdog_certs` (baseline + alerts JSON in SharedPreferences)
 * into this store when the store is empty.
 */
class SignatureStore private constructor(private val context: Context) {

    private val file = AtomicFile(File(context.filesDir, FILE))
    /**
     * This is null until the first load, and afterwards the same map object is returned, so edits
     * made in update are seen by all and getRecord.
     */
    private var cache: MutableMap<String, SignerRecord>? = null

    @Synchronized
    fun all(): Map<String, SignerRecord> = load().toMap()

    @Synchronized
    fun getRecord(pkg: String): SignerRecord? = load()[pkg]

    @Synchronized
    fun <T> update(block: (MutableMap<String, SignerRecord>) -> T): T {
        val m = load()
        val out = block(m)
        save(m)
        return out
    }

    /**
     * This counts records that still carry an alert, reading through the synchronized all.
     */
    fun openAlerts(): Int = all().values.count { it.alert != null }

    // --- internals ------------------------------------------------------

    private fun load(): MutableMap<String, SignerRecord> {
        // Once cached, the file is never read again during the life of this instance.
        cache?.let { return it }
        val m = mutableMapOf<String, SignerRecord>()
        // Both the base file and the ".new" file are checked, and when neither exists parsing is
        // skipped.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".new").exists()) {
            // fresh
        } else try {
            val root = JSONObject(String(file.readFully(), Charsets.UTF_8))
            val recs = root.optJSONObject("records") ?: JSONObject()
            for (pkg in recs.keys()) {
                // One malformed record is dropped without losing the others.
                try { m[pkg] = fromJson(pkg, recs.getJSONObject(pkg)) } catch (_: Exception) {}
            }
        } catch (_: Exception) { /* corrupt -> fall back to empty + migrate */ }

        // Migration also runs after a corrupt or record-less file, not only on a fresh install,
        // until the legacy prefs are flagged as migrated.
        if (m.isEmpty()) migrateLegacy(m)
        cache = m
        return m
    }

    private fun save(m: Map<String, SignerRecord>) {
        val recs = JSONObject()
        for ((pkg, r) in m) recs.put(pkg, toJson(r))
        val root = JSONObject().put("version", 1).put("records", recs)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // If the write cannot start, nothing is written, and the cache still holds the changes for
        // the next save.
        val stream = try { file.startWrite() } catch (_: Exception) { return }
        // failWrite discards the partial write, so the previous file contents remain.
        try { stream.write(bytes); file.finishWrite(stream) } catch (_: Exception) { file.failWrite(stream) }
    }

    private fun migrateLegacy(m: MutableMap<String, SignerRecord>) {
        val old = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        if (old.getBoolean(KEY_MIGRATED, false)) return
        val now = System.currentTimeMillis()
        try {
            // Missing legacy keys are treated as empty JSON objects.
            val baseline = JSONObject(old.getString(LEGACY_BASELINE, "{}") ?: "{}")
            val alerts = JSONObject(old.getString(LEGACY_ALERTS, "{}") ?: "{}")
            for (pkg in baseline.keys()) {
                // Packages whose baseline is not an array are skipped, and the fingerprints are
                // sorted.
                val sorted = baseline.optJSONArray(pkg)?.let { a ->
                    (0 until a.length()).map { a.getString(it) }
                }?.sorted() ?: continue
                val alertObj = alerts.optJSONObject(pkg)
                val alert = alertObj?.let {
                    SignerAlert(
                        old = it.optJSONArray("old")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } } ?: sorted,
                        new = it.optJSONArray("new")?.let { a -> (0 until a.length()).map { i -> a.getString(i) } } ?: emptyList(),
                        time = it.optLong("t", now),
                    )
                }
                // Migrated records get an empty lineage, zero version and update time, installer
                // "unknown", firstSeen set to now and installed set to true.
                m[pkg] = SignerRecord(pkg, sorted, emptyList(), 0L, 0L, "unknown", now, true, alert)
            }
        } catch (_: Exception) { /* leave empty; harmless */ }
        // This saves and flags the legacy prefs only when at least one record was imported.
        if (m.isNotEmpty()) {
            save(m)
            old.edit().putBoolean(KEY_MIGRATED, true).apply()
        }
    }

    private fun strings(arr: JSONArray) = (0 until arr.length()).map { arr.getString(it) }

    private fun toJson(r: SignerRecord): JSONObject {
        val o = JSONObject()
            .put("signers", JSONArray(r.signers))
            .put("lineage", JSONArray(r.lineage))
            .put("versionCode", r.versionCode)
            .put("lastUpdateTime", r.lastUpdateTime)
            .put("installer", r.installer)
            .put("firstSeen", r.firstSeen)
            .put("installed", r.installed)
        r.alert?.let { a ->
            o.put("alert", JSONObject()
                .put("old", JSONArray(a.old))
                .put("new", JSONArray(a.new))
                .put("t", a.time))
        }
        return o
    }

    /**
     * Missing fields default to empty lists, 0, "unknown" or true, and a record has an alert only
     * when an "alert" object is present.
     */
    private fun fromJson(pkg: String, o: JSONObject) = SignerRecord(
        pkg,
        signers = o.optJSONArray("signers")?.let { strings(it) } ?: emptyList(),
        lineage = o.optJSONArray("lineage")?.let { strings(it) } ?: emptyList(),
        versionCode = o.optLong("versionCode"),
        lastUpdateTime = o.optLong("lastUpdateTime"),
        installer = o.optString("installer", "unknown"),
        firstSeen = o.optLong("firstSeen"),
        installed = o.optBoolean("installed", true),
        alert = o.optJSONObject("alert")?.let { a ->
            SignerAlert(
                old = a.optJSONArray("old")?.let { s -> strings(s) } ?: emptyList(),
                new = a.optJSONArray("new")?.let { s -> strings(s) } ?: emptyList(),
                time = a.optLong("t"),
            )
        },
    )

    companion object {
        private const val FILE = "signer_records.json"
        private const val LEGACY_PREFS = "watchdog_certs"
        private const val LEGACY_BASELINE = "baseline"
        private const val LEGACY_ALERTS = "alerts"
        private const val KEY_MIGRATED = "migrated_to_v41_store"

        @Volatile private var instance: SignatureStore? = null
        // Double-checked locking on the volatile field creates one instance, and it holds the
        // application context rather than the caller's.
        fun get(ctx: Context): SignatureStore =
            instance ?: synchronized(this) {
                instance ?: SignatureStore(ctx.applicationContext).also { instance = it }
            }
    }
}
