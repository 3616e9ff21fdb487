package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Attachment metadata for a chat message.
 *
 * This model only carries metadata plus the path the file can be downloaded from.
 */
@Serializable
data class TriChatAttachment(
    val id: String,
    val messageId: String,
    val kind: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long = 0,
    val uploadedAtMs: Long = 0,
    val downloadPath: String
)
