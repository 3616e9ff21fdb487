package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.InputStream
import okio.buffer
import okio.source

/**
 * Reads no more of the stream than the size check needs, then rejects anything above 25 MB
 * (26214400 bytes).
 */
internal fun readChatUpload(context: Context, uri: Uri): ChatUpload {
    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Could not read attachment")
    val bytes = input.use { reader -> reader.readBytesUpTo(26214400) }
    if (bytes.size > 26214400) throw IllegalArgumentException("Attachment is larger than 25 MB")
    // Falls back to a fixed name when the provider gives no display name, and to a generic binary
    // type when it gives none.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "trichat-attachment"
    return ChatUpload(name, context.contentResolver.getType(uri) ?: "application/octet-stream", bytes)
}

/**
 * Reads the stream up to one byte past [limit] (a buffer's worth at most), so a larger file is
 * told apart without being held in memory whole.
 */
internal fun InputStream.readBytesUpTo(limit: Int): ByteArray =
    source().buffer().run { request(limit + 1L); buffer.readByteArray() }
