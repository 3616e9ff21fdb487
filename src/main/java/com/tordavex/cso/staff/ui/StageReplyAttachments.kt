/*
 * Reads picked content URIs off the main thread into in-memory uploads, each with a random key, a
 * display name and a MIME type, then appends them to the reply draft.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri
import com.tordavex.cso.staff.data.PendingUpload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stageReplyAttachments(
    uris: List<Uri>,
    context: Context,
    onDraftChange: (TicketReplyDraft) -> Unit,
    currentDraft: TicketReplyDraft
) {
    // Any failure, such as an unreadable URI or an oversized file, drops the whole batch and
    // leaves the draft unchanged; the new uploads are added to the draft snapshot passed in.
    runCatching {
        withContext(Dispatchers.IO) {
            uris.map { uri ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                    stream.readBytesUpTo(25 * 1024 * 1024)
                } ?: error("Cannot read attachment")
                // Limit is 25 × 1024 × 1024 = 26,214,400 bytes; only as much of the file is read
                // as the check needs.
                require(bytes.size <= 25 * 1024 * 1024) { "Attachment is larger than 25 MB" }
                // Fallbacks apply when the provider gives no display name or type.
                PendingUpload(
                    key = UUID.randomUUID().toString(),
                    fileName = context.queryDisplayName(uri) ?: "ticket-reply-attachment",
                    mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream",
                    bytes = bytes
                )
            }
        }
    }.onSuccess { staged ->
        onDraftChange(currentDraft.copy(attachments = currentDraft.attachments + staged))
    }
}
