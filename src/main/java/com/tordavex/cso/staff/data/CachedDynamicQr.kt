/*
 * Serializable pairing of a JSON object named qr with its savedAtMs millisecond timestamp.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CachedDynamicQr(
    val qr: JsonObject,
    val savedAtMs: Long,
)
