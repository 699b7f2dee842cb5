/*
 * Bundles user CA certificates, system store counts and an optional error.
 */
package com.telteren.watchdog

data class CaReport(
    val userCas: List<CaCert>,
    val systemCount: Int,
    val systemExpired: Int,
    val error: String? = null,
)
