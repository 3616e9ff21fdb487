/*
 * Creates a ticket, uploads each pending attachment against it, then returns a fresh operations
 * snapshot. The id is built locally so the ticket and its uploads share it. Calls run in sequence,
 * so an exception stops later uploads and skips the snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun createTicketUploads(model: CsoViewModel, assignee: String, user: CsoUser, title: String, details: String, ticketType: String, recipientId: String?, groupId: String?, attachments: List<PendingUpload>): JsonObject {
        // The id is "T-" plus the current epoch milliseconds.
        val id = "T-${System.currentTimeMillis()}"
        // A "message" type gets deadline "Message" and "No reminder"; any other type gets
        // "Immediate" and "Now". A null recipient or group becomes an empty list.
        model.api.createTicket(
            TicketWriteRequest(
                id = id,
                assignee = assignee,
                sender = user.name,
                title = title,
                description = details,
                deadline = if (ticketType == "message") "Message" else "Immediate",
                reminder = if (ticketType == "message") "No reminder" else "Now",
                recipientIds = listOfNotNull(recipientId),
                groupIds = listOfNotNull(groupId),
                ticketType = ticketType,
            ),
        )
        // Each file goes under message id "<id>-task", for example T-5-task.
        attachments.forEach { file ->
            model.api.uploadTicketMessageAttachment(
                taskId = id,
                messageId = "$id-task",
                filename = file.fileName,
                contentType = file.mimeType,
                base64Content = file.bytes,
            )
        }
        return model.api.operationsSnapshot()
    }
