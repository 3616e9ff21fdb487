package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel
import kotlinx.serialization.json.JsonObject

/**
 * Returns a click handler instead of opening immediately, so the open only runs when invoked.
 */
private fun OpenSecureAttachment(viewModel: CsoViewModel, attachment: JsonObject): () -> Unit {
    return {
        viewModel.openSecureBinary(
            path = text(attachment, "downloadPath") ?: "",
            fileName = text(attachment, "fileName") ?: "protected-attachment",
            mimeType = text(attachment, "contentType") ?: "application/octet-stream"
        )
    }
}
