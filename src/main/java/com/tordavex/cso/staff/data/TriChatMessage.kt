/*
 * Holds one room chat message with its original text and language, three translated copies, a
 * translation status and attachments, serializable through kotlinx.serialization.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every field is present, except attachments, which defaults to an empty
 * list.
 */
@Serializable
data class TriChatMessage(
    val id: String,
    val roomId: String,
    val senderId: String,
    val senderName: String,
    val senderRole: String,
    val originalText: String,
    val originalLanguage: String,
    val translatedEn: String,
    val translatedRu: String,
    val translatedAr: String,
    val translationStatus: String,
    val createdAtMs: Long,
    val clientMessageId: String,
    val attachments: List<TriChatAttachment> = emptyList(),
)
