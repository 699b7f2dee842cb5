/*
 * Returns null for every SignerAudit, whatever the item holds.
 */
package com.telteren.watchdog

private object SignerAuditNullKey : Function1<SignerAudit, Any?> {
    override fun invoke(item: SignerAudit): Any? = null
}
