/*
 * Exception carrying an integer status, a message and an optional JSON object response.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

class CsoApiException(
    val status: Int,
    override val message: String,
    val response: JsonObject? = null,
) : Exception(message)
