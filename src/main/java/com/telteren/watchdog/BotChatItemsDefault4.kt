/*
 * Looks up the message at a list index and draws its text inside a rounded coloured bubble within
 * a full-width row.
 */
package com.telteren.watchdog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders one chat bubble; the user's own messages sit on the right.
class BotChatItemsDefault4(private val items: List<Msg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val m = items[index]
        // Because the row fills the width, End sets the bubble against the right edge and Start
        // against the left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (m.fromUser) Arrangement.End else Arrangement.Start
        ) {
            // Background comes before padding, so the blue or Card colour also fills the 12dp
            // inset; the 300dp cap makes long text wrap.
            Text(
                text = m.text,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .background(
                        if (m.fromUser) Color(0xFF1D4ED8) else Card,
                        RoundedCornerShape(14.dp)
                    )
                    .padding(12.dp),
                color = Color.White,
                fontSize = 14.sp
            )
        }
    }
}
