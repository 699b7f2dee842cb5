/*
 * Draws a dashboard card titled with the given version, with each WHATS_NEW_41 entry as a bullet
 * and an OK button. Pressing OK sets the caller's showNewState to false and then calls
 * Prefs.markWhatsNewSeen with the context and version. The state belongs to whoever builds the
 * item, so that owner sees the change.
 */
package com.telteren.watchdog

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The version labels the title and is the value recorded on dismiss; showNewState is only written
 * here, never read.
 */
internal class DashboardWhatsNewItem(private val version: String, private val ctx: Context, private val showNewState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Because it is keyed on ctx and version, the click handler is kept across
        // recompositions and rebuilt only when one of them changes.
        val onDismiss = remember(ctx, version) {
            { onWhatsNewDismissed(ctx, version, showNewState) }
        }
        WhatsNewCard(version, onDismiss)
    }

    // Hides the card and remembers that this version's notes were seen.
    private fun onWhatsNewDismissed(context: Context, version: String, showNew: MutableState<Boolean>) {
        showNew.value = false
        Prefs.markWhatsNewSeen(context, version)
    }
}
