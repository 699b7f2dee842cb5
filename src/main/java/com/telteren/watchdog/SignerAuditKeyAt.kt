/*
 * Maps a list index to the key of the SignerAudit there.
 */
package com.telteren.watchdog

private class SignerAuditKeyAt(
    private val key: (SignerAudit) -> Any,
    private val items: List<SignerAudit>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
