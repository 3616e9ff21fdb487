/*
 * Wraps an attachment in a click handler that opens its binary through the view model.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel
import kotlinx.serialization.json.JsonObject

internal fun OpenSecureAttachment(viewModel: CsoViewModel, attachment: JsonObject): () -> Unit {
    // Fields are read each time the lambda runs, not when it is built.
    return {
        viewModel.openSecureBinary(
            path = attachment.text("downloadPath") ?: "",
            fileName = attachment.text("fileName") ?: "protected-attachment",
            contentType = attachment.text("contentType") ?: "application/octet-stream"
        )
    }
}
