/*
 * Maps a list index to the key of the SignerAudit there.
 */
package com.telteren.watchdog

private class SignerAuditKeyAt(
    private val key: Function1<SignerAudit, Any>,
    private val items: List<SignerAudit>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
