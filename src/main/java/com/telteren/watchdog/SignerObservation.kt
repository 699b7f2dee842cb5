package com.telteren.watchdog

/** What was read from the OS — the pure [SignerLogic] does the deciding. */
data class SignerObservation(
    val signers: List<String>,
    val lineage: List<String>,
    val versionCode: Long,
    val lastUpdateTime: Long,
    val installer: String,
    val now: Long,
)
