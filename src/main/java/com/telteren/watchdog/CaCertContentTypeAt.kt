/*
 * Maps an index to the content type of that CaCert; an out-of-range index throws.
 */
package com.telteren.watchdog

private class CaCertContentTypeAt(
    private val contentType: (CaCert) -> Any?,
    private val items: List<CaCert>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
