/*
 * Maps a list index to the key of the CaCert there.
 */
package com.telteren.watchdog

private class CaCertKeyAt(
    private val key: (CaCert) -> Any,
    private val items: List<CaCert>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
