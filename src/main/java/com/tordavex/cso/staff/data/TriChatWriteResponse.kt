/*
 * Decodes a chat write reply; both fields default to null when absent from the payload.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TriChatWriteResponse(
  val ok: Boolean? = null,
  val message: TriChatMessage? = null,
)
