package com.telteren.watchdog

/**
 * A RED event: the signing identity represented by the app's ID badge changed.
 * Only a surprise change creates one; the official key rotation is normal, not red.
 */
data class SignerAlert(
    val old: List<String>,
    val new: List<String>,
    val time: Long,
)
