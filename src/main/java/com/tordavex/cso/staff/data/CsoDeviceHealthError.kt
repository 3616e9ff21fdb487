/*
 * Serializable error entry: code, message and millisecond timestamp, all required when decoding.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class CsoDeviceHealthError(
    val code: String,
    val message: String,
    val occurredAtMs: Long,
)
