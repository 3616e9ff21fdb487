/*
 * Models a serializable session reply in which only the user is required.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SessionResponse(
    val ok: Boolean? = null,
    val user: CsoUser,
    val modules: JsonObject? = null,
    val clientPolicy: CsoClientPolicy? = null
)
