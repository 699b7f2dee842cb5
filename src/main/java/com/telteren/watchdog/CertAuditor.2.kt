/*
 * Reduces a distinguished-name string to one short display label, taking only the first matching
 * attribute value.
 */
package com.telteren.watchdog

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
