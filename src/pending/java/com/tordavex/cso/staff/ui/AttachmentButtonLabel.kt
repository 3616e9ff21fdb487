package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.json.JsonObject

@Composable
private fun RowScope.AttachmentButtonLabel(attachment: JsonObject) {
    // Unknown or absent kind falls back to the generic protected label instead of failing.
    val label = when (text(attachment, "kind")) {
        "pdf" -> "VIEW PDF ATTACHMENT"
        "audio" -> "PLAY VOICE ATTACHMENT"
        "image" -> "VIEW IMAGE ATTACHMENT"
        else -> "OPEN PROTECTED ATTACHMENT"
    }
    Text(label, fontWeight = FontWeight.Black)
}
