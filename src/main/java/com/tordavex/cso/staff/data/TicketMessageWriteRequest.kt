/*
 * Serializable message payload: id and body, with kind defaulting to "reply" when omitted.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketMessageWriteRequest(
    val id: String,
    val body: String,
    val kind: String = "reply",
)
