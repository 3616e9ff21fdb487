/*
 * Draws one ticket message as a padded column. The sender comes first in bold action blue, then
 * the body from localizedMessageBody for the given language, then one full-width outlined button
 * per entry in the attachments array. Pressing an enabled button passes that attachment's whole
 * JSON object to onOpenAttachment.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import kotlinx.serialization.json.JsonObject

internal class TicketMessageContent(
    private val message: JsonObject,
    private val language: String,
    private val onOpenAttachment: (JsonObject) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(10.dp), Arrangement.Top, Alignment.Start
        ) {
            // A missing sender still renders as an empty line rather than being skipped.
            Text(text = message.text("sender") ?: "", color = csoActionBlue, fontWeight = FontWeight.Black)
            Text(
                message.localizedMessageBody(
                    language
                )
            )
            message.array("attachments").forEach { attachment ->
                // Attachments without a download path are shown but cannot be opened
                val downloadPath = attachment.text("downloadPath")
                // A null, empty or whitespace-only downloadPath all disable the button.
                val enabled = !downloadPath.isNullOrBlank()
                val shape = RoundedCornerShape(5.dp)
                OutlinedButton(
                    onClick = { onOpenAttachment(attachment) },
                    Modifier.fillMaxWidth(),
                    enabled = enabled,
                    shape = shape
                ) {
                    // The label is built from the attachment object itself, whether or not the
                    // button is enabled.
                    AttachmentButtonLabel(attachment)
                }
            }
        }
    }
}
