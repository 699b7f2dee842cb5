/*
 * Looks up the message at a list index and draws its text inside a rounded coloured bubble within
 * a full-width row.
 */
package com.telteren.watchdog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders one chat bubble; the user's own messages sit on the right.
class ChatMessageItem(private val items: List<Msg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        ChatBubble(items[index])
    }
}
