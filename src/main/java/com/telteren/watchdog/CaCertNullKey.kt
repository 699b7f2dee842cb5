/*
 * Returns null for every CaCert, whatever the item holds.
 */
package com.telteren.watchdog

private object CaCertNullKey : (CaCert) -> Any? {
    override fun invoke(item: CaCert): Any? = null
}
