/*
 * Maps a list index to the content type of the item there.
 */
package com.telteren.watchdog

class FindingContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
