/*
 * Reads picked attachment URIs into memory off the main thread and appends them as pending uploads
 * to the reply's attachment state.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tordavex.cso.staff.data.PendingUpload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stageDialogAttachments(
    uris: List<Uri>,
    context: Context,
    replyAttachments: MutableState<List<PendingUpload>>,
) {
    // If any URI fails to open, throws or exceeds the limit, the whole batch is dropped, nothing
    // is appended and the failure is not reported.
    runCatching {
        withContext(Dispatchers.IO) {
            uris.map { uri ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytesUpTo(25 * 1024 * 1024) }
                    ?: error("Cannot read attachment")
                // The limit is 25 * 1024 * 1024 = 26,214,400 bytes; only as much of the stream is
                // read as the check needs.
                require(bytes.size <= 25 * 1024 * 1024) { "Attachment is larger than 25 MB" }
                // Each entry gets a fresh random key, so picking the same URI twice yields two
                // separate uploads.
                PendingUpload(
                    key = UUID.randomUUID().toString(),
                    fileName = context.queryDisplayName(uri) ?: "ticket-reply-attachment",
                    mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream",
                    bytes = bytes,
                )
            }
        }
    }.onSuccess { uploads ->
        replyAttachments.value = replyAttachments.value + uploads
    }
}
