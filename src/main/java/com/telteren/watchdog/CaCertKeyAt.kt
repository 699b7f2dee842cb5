/*
 * Maps a list index to the key of the CaCert there.
 */
package com.telteren.watchdog

private class CaCertKeyAt(
    private val key: Function1<CaCert, Any>,
    private val items: List<CaCert>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
