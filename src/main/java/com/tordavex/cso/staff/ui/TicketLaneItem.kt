/*
 * Renders one ticket card for a lazy list. The holder keeps the ticket list and the click
 * callback. Each invoke takes the ticket at the given index and draws it as a fixed-size 230 by
 * 174 dp bordered card, with the card's content drawn by TicketLaneItemContent.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

internal class TicketLaneItem(
    private val items: List<JsonObject>,
    private val onTicket: (JsonObject) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall inside items, since List.get throws for an out-of-range index.
        val ticket = items[index]
        // Clicking anywhere on the card passes this same ticket object to onTicket.
        Surface(
            modifier = Modifier
                .width(230.dp)
                .height(174.dp)
                .clickable { this.onTicket(ticket) },
            shape = RoundedCornerShape(5.dp),
            color = Color(0xFFFDFDFE),
            border = BorderStroke(1.dp, Color(0xFFD8DCE3)),
        ) { TicketLaneItemContent(ticket) }
    }
}
