/*
 * Serializable payload carrying the corrected check-in, optional break and check-out times for one
 * event.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceCorrectionWriteRequest(
    val eventId: String,
    val checkInAtMs: Long,
    val breakStartAtMs: Long? = null,
    val breakEndAtMs: Long? = null,
    val checkOutAtMs: Long,
    val reason: String,
    val confirmationSource: String,
)
