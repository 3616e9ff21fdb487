/*
 * Serializable ticket patch; each of its four fields defaults to null when not given.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketPatchRequest(
    val assignee: String? = null,
    val status: String? = null,
    val ceoApproved: String? = null,
    val attachment: String? = null,
)
