/*
 * Posts a ticket reply, uploads its attachments against that message, optionally marks the ticket
 * DONE, and returns a fresh operations snapshot. The calls run strictly in order, so any failure
 * skips every later step.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun CsoViewModel.replyToTicketRequest(
    ticketId: String,
    body: String,
    attachments: List<PendingUpload>,
    completeTicket: Boolean,
): JsonObject {
            // The client-side id is built from the current epoch milliseconds.
            val localMessageId = "M-${System.currentTimeMillis()}"
            val created = api.createTicketMessage(ticketId, TicketMessageWriteRequest(localMessageId, body.trim(), "reply"))
            // Prefer the server-assigned message id; fall back to the local one.
            val messageId = created["message"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull ?: localMessageId
            // Uploads run one at a time in list order, and an empty list uploads nothing.
            attachments.forEach { upload ->
                api.uploadTicketMessageAttachment(ticketId, messageId, upload.fileName, upload.mimeType, upload.bytes)
            }
            if (completeTicket) {
                api.patchTicket(ticketId, TicketPatchRequest(status = "DONE"))
            }
            return api.operationsSnapshot()
}
