/*
 * Serializable record of one timeline event: an id, an action string and a millisecond time.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceTimelineEventWriteRequest(
    val id: String,
    val action: String,
    val occurredAtMs: Long,
)
