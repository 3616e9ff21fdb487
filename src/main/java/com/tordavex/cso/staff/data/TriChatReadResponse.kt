/*
 * Serializable read reply; fields missing from input become null, or an empty message list.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable data class TriChatReadResponse(
    val ok: Boolean? = null,
    val room: String? = null,
    val messages: List<TriChatMessage> = emptyList()
)
