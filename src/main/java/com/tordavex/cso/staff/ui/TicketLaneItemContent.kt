/*
 * Renders one ticket lane card from the ticket's JSON: a date line, the title, a
 * sender-to-assignee line and the deadline label.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

@Composable
fun TicketLaneItemContent(ticket: JsonObject) {
    Column(Modifier.padding(12.dp)) {
        Text(ticketDateTime(ticket), color = Color.Gray, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        // ifBlank turns a blank localized title into null, so the elvis falls back to the
        // translated word "Ticket".
        Text(ticket.localizedTicketTitle(LocalCsoLanguage.current).ifBlank { null } ?: csoCopy("Ticket", LocalCsoLanguage.current), fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
        // A missing sender or assignee prints as empty, so the line can read just " → ".
        Text("${ticket.text("sender").orEmpty()} → ${ticket.text("assignee").orEmpty()}", color = Color.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The weighted spacer takes the leftover height and pushes the deadline label to the
        // bottom of the card.
        Spacer(Modifier.weight(1f))
        Text(ticketDeadlineLabel(ticket), color = Color.DarkGray, fontWeight = FontWeight.Bold)
    }
}
