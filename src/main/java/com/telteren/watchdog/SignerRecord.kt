/*
 * Immutable per-package record of signer and lineage strings, version, install metadata and an
 * optional alert.
 */
package com.telteren.watchdog

/**
 * New records default to installed with no alert; being a data class, copy() changes either field.
 */
data class SignerRecord(
    val pkg: String,
    val signers: List<String>,
    val lineage: List<String>,
    val versionCode: Long,
    val lastUpdateTime: Long,
    val installer: String,
    val firstSeen: Long,
    val installed: Boolean = true,
    val alert: SignerAlert? = null,
)
