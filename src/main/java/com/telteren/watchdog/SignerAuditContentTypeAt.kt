/*
 * Maps an index to the content type of that SignerAudit; an out-of-range index throws.
 */
package com.telteren.watchdog

private class SignerAuditContentTypeAt(
    private val contentType: Function1<SignerAudit, Any?>,
    private val items: List<SignerAudit>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
