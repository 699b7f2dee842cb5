/*
 * Returns null for every SignerAudit, whatever the item holds.
 */
package com.telteren.watchdog

private object SignerAuditNullKey : (SignerAudit) -> Any? {
    override fun invoke(item: SignerAudit): Any? = null
}
