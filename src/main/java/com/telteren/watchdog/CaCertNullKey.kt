/*
 * Returns null for every CaCert, whatever the item holds.
 */
package com.telteren.watchdog

private object CaCertNullKey : Function1<CaCert, Any?> {
    override fun invoke(item: CaCert): Any? = null
}
