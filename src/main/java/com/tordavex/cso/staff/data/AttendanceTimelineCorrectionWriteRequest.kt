/*
 * Serializable request that replaces one person's attendance events for one date, with a required
 * reason and an optional shift deletion.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceTimelineCorrectionWriteRequest(
    val personId: String,
    val dateKey: String,
    val events: List<AttendanceTimelineEventWriteRequest>,
    val reason: String,
    val confirmationSource: String = "manager_witnessed",
    val deleteShift: Boolean = false,
)
