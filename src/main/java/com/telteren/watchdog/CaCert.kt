/*
 * Holds one CA certificate's details; the validity getters re-read the system clock on every
 * access, so their results can change over time.
 */
package com.telteren.watchdog

data class CaCert(
    val alias: String,
    val subject: String,
    val issuer: String,
    val notBefore: Long,
    val notAfter: Long,
    val sha256: String,
    val user: Boolean,
) {
    val expired: Boolean get() = System.currentTimeMillis() > notAfter
    val notYetValid: Boolean get() = System.currentTimeMillis() < notBefore
    val name: String get() = cnOf(subject)
}
