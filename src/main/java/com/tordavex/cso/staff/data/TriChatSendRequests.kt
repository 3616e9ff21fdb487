package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

// Operation chat marks a message important so the server can alert the whole team.
@Serializable
data class AlertSendRequest(
    val message: String,
    val clientMessageId: String,
    val markImportant: Boolean,
)

// The client id lets the server drop a resend of a message it already stored.
@Serializable
data class TriChatMessageRequest(
    val message: String,
    val clientMessageId: String,
)
