/*
 * Carries ticket data for serialization; only id, assignee, sender, title and description must be
 * given, and every other field falls back to a fixed default.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's Json, properties still equal to their defaults are left out of the
 * encoded output unless the Json instance sets encodeDefaults.
 */
@Serializable
data class TicketWriteRequest(
    val id: String,
    val assignee: String,
    val sender: String,
    val title: String,
    val description: String,
    val deadline: String = "Immediate",
    val reminder: String = "Now",
    val attachment: String = "Not required",
    val status: String = "SENT",
    val ceoApproved: String = "NO",
    val recipientIds: List<String> = emptyList(),
    val groupIds: List<String> = emptyList(),
    val ticketType: String = "ticket"
)
