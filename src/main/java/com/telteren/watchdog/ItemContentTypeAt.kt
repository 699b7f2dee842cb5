/*
 * Turns an index into a content type by applying contentType to items[index]; an out-of-range
 * index throws.
 */
package com.telteren.watchdog

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
