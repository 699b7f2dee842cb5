/*
 * Maps a list index to the key of the item stored there.
 */
package com.telteren.watchdog

class FindingKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
