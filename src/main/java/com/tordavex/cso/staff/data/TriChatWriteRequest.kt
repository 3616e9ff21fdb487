/*
 * Serializable body for sending chat text; attachmentOnly defaults to false when not given.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable data class TriChatWriteRequest(
    val text: String,
    val clientMessageId: String,
    val attachmentOnly: Boolean = false
)
