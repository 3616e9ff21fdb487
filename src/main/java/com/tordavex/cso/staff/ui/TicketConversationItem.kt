/*
 * Renders one conversation message as a bubble 84% of the row's width. It is aligned right on a
 * light blue fill when the sender matches the current user, and left on white otherwise.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.TicketConversationItem(
    items: List<JsonObject>,
    index: Int,
    userName: String,
    language: String,
    onOpenAttachment: (JsonObject) -> Unit
) {
    // index must lie within items, or the lookup throws.
    val item = items[index]
    val sender = item.text("sender")
    val isCurrentUser = sender.sameTicketPerson(userName)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isCurrentUser) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(Modifier.fillMaxWidth(.84f), RoundedCornerShape(6.dp), if (isCurrentUser) Color(0xFFE3F2FF) else Color.White) {
            // TicketMessageContent returns a function that is called at once here to draw the
            // message body inside the bubble.
            TicketMessageContent(item, language, onOpenAttachment)()
        }
    }
}
