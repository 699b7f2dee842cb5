/*
 * Maps an index to the content type of that SignerAudit; an out-of-range index throws.
 */
package com.telteren.watchdog

private class SignerAuditContentTypeAt(
    private val contentType: (SignerAudit) -> Any?,
    private val items: List<SignerAudit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
