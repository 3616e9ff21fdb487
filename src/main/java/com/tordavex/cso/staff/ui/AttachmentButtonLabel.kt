/*
 * Picks a fixed button caption from an attachment's "kind" field and renders it in black weight.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.json.JsonObject

@Composable
internal fun RowScope.AttachmentButtonLabel(attachment: JsonObject) {
    // Unmatched or absent kinds fall to the generic protected caption.
    val label = when (attachment.text("kind")) {
        "pdf" -> "VIEW PDF ATTACHMENT"
        "audio" -> "PLAY VOICE ATTACHMENT"
        "image" -> "VIEW IMAGE ATTACHMENT"
        else -> "OPEN PROTECTED ATTACHMENT"
    }
    Text(csoText(label), fontWeight = FontWeight.Black)
}
