/*
 * Checks SignerLogic's baseline for an app's signing keys. compare() classifies each observation
 * against the stored record and returns the updated record, trust() accepts the current keys, and
 * removed() marks an uninstall. Each test feeds the record from one call into the next, so the
 * order of calls is the scenario.
 */
package com.telteren.watchdog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SignerLogicTest {
    /**
     * Only signers, lineage and time vary; the other observed fields stay fixed so that whole
     * records can be compared.
     */
    private fun obs(signers: List<String>, lineage: List<String> = emptyList(), now: Long = 100) =
        SignerObservation(signers, lineage, versionCode = 2, lastUpdateTime = 50, installer = "com.android.vending", now = now)

    @Test fun firstSightIsNewThenSameKeyIsUnchanged() {
        val (b, rec) = SignerLogic.compare(null, obs(listOf("B", "A")), "p")
        assertEquals(Baseline.NEW, b)
        // The record stores signers sorted, so B,A becomes A,B, and firstSeen is the observation
        // time of 100.
        assertEquals(SignerRecord("p", listOf("A", "B"), emptyList(), 2, 50, "com.android.vending", 100), rec)
        val (again, kept) = SignerLogic.compare(rec, obs(listOf("A", "B"), now = 200), "p")
        assertEquals(Baseline.UNCHANGED, again)
        assertEquals(100, kept.firstSeen)
    }

    @Test fun officialRotationIsAcceptedOnlyWhenLineageHoldsBothKeys() {
        val rec = SignerLogic.compare(null, obs(listOf("OLD")), "p").second
        // The lineage lists OLD then NEW, so the stored signers move to NEW; a lineage of NEW
        // alone leaves the change unexplained.
        val (b, rotated) = SignerLogic.compare(rec, obs(listOf("NEW"), lineage = listOf("OLD", "NEW")), "p")
        assertEquals(Baseline.ROTATED, b)
        assertEquals(listOf("NEW"), rotated.signers)
        assertEquals(Baseline.CHANGED, SignerLogic.compare(rec, obs(listOf("NEW"), lineage = listOf("NEW")), "p").first)
    }

    @Test fun changedKeyAlertsAndKeepsTheFirstSeenTimeUntilTrusted() {
        val rec = SignerLogic.compare(null, obs(listOf("A")), "p").second
        val (b, changed) = SignerLogic.compare(rec, obs(listOf("X"), now = 300), "p")
        assertEquals(Baseline.CHANGED, b)
        assertEquals(SignerAlert(listOf("A"), listOf("X"), 300), changed.alert)
        // The stored signers stay A until the new key is trusted, while the alert carries both key
        // sets.
        assertEquals(listOf("A"), changed.signers)
        val repeat = SignerLogic.compare(changed, obs(listOf("X"), now = 900), "p").second
        // The same unknown key seen again keeps the alert time at 300, while a different key Y
        // restarts it at 950.
        assertEquals(300, repeat.alert!!.time)
        val other = SignerLogic.compare(repeat, obs(listOf("Y"), now = 950), "p").second
        assertEquals(950, other.alert!!.time)

        val trusted = SignerLogic.trust(other, obs(listOf("Y")))
        assertNull(trusted.alert)
        assertEquals(Baseline.UNCHANGED, SignerLogic.compare(trusted, obs(listOf("Y")), "p").first)
    }

    @Test fun removedKeepsTheRecordButMarksItUninstalled() {
        val rec = SignerLogic.compare(null, obs(listOf("A")), "p").second
        val gone = SignerLogic.removed(rec)
        assertFalse(gone.installed)
        assertEquals(rec.signers, gone.signers)
        assertEquals(true, SignerLogic.compare(gone, obs(listOf("A")), "p").second.installed)
    }
}
