/*
 * Renders the SignerAudit at a list index as a SignerCard with a SignerRescan action.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class SignerAuditItem(
    private val items: List<SignerAudit>,
    private val ctx: Context,
    private val onRescan: () -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val audit = items[index]
        // Keyed on all three inputs, so the SignerRescan is rebuilt only when one of them changes.
        val rescan = remember(ctx, audit, onRescan) { SignerRescan(ctx, audit, onRescan) }
        SignerCard(audit, rescan)
    }
}
