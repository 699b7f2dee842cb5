/*
 * Records trust for the signer's package through a new CertAuditor, then calls onRescan once trust
 * returns.
 */
package com.telteren.watchdog

import android.content.Context

// Marks the signer's package as trusted, then triggers a new scan
fun trustAndRescan(ctx: Context, s: SignerAudit, onRescan: () -> Unit) {
    CertAuditor(ctx).trust(s.packageName)
    onRescan()
}

/** The Trust action of a signer card: trusts the audit's package, then rescans. */
class SignerRescan(private val ctx: Context, private val audit: SignerAudit, private val onRescan: () -> Unit) : () -> Unit {
    override fun invoke() = trustAndRescan(ctx, audit, onRescan)
}
