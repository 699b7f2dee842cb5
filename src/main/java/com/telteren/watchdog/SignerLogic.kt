/*
 * Decides how an app's currently observed signers relate to its stored baseline and builds the
 * next record to store. compare returns a Baseline verdict paired with that record, while trust
 * and removed are the explicit steps for accepting a reported change or retiring a record.
 */
package com.telteren.watchdog

object SignerLogic {
    /**
     * Compare a fresh observation to the recorded baseline over EVERY signer,
     * distinguishing malicious change from legitimate key rotation.
     */
    fun compare(
        prev: SignerRecord?,
        obs: SignerObservation,
        pkg: String,
    ): Pair<Baseline, SignerRecord> {
        // Sorting both sides makes the comparison ignore the order the OS lists signers in.
        val sorted = obs.signers.sorted()
        // A record with no signers also counts as NEW, but its firstSeen is kept.
        if (prev == null || prev.signers.isEmpty()) {
            return Baseline.NEW to SignerRecord(
                pkg = pkg, signers = sorted, lineage = obs.lineage,
                versionCode = obs.versionCode, lastUpdateTime = obs.lastUpdateTime,
                installer = obs.installer, firstSeen = prev?.firstSeen ?: obs.now,
            )
        }
        // Signers stay as recorded here; only the rotation branch or trust replaces them.
        val updated = prev.copy(
            lineage = obs.lineage, versionCode = obs.versionCode,
            lastUpdateTime = obs.lastUpdateTime, installer = obs.installer, installed = true,
        )
        return when {
            prev.signers.sorted() == sorted ->
                Baseline.UNCHANGED to updated.copy(alert = null)
            isRotation(prev.signers, sorted, obs.lineage) ->
                Baseline.ROTATED to updated.copy(signers = sorted, alert = null)
            else -> {
                val alert = SignerAlert(
                    old = prev.signers.sorted(), new = sorted,
                    // Keep the FIRST-seen time across repeat checks of the same change.
                    time = prev.alert?.takeIf { it.new == sorted }?.time ?: obs.now,
                )
                Baseline.CHANGED to updated.copy(alert = alert)
            }
        }
    }

    /** Legit rotation: a single new key, with it and every old key in the recorded
     *  lineage (Android's official scheme). */
    fun isRotation(old: List<String>, cur: List<String>, lineage: List<String>) =
        cur.size == 1 && lineage.isNotEmpty() && old.isNotEmpty() &&
            old.all { it in lineage } && cur[0] in lineage


    /** Make the current signers the new trusted set. */
    fun trust(prev: SignerRecord, obs: SignerObservation) = prev.copy(
        signers = obs.signers.sorted(), lineage = obs.lineage, versionCode = obs.versionCode,
        lastUpdateTime = obs.lastUpdateTime, installer = obs.installer,
        installed = true, alert = null,
    )

    /** Mark a baseline removed without deleting it. */
    fun removed(prev: SignerRecord) = prev.copy(installed = false)
}
