/*
 * Serializable payload giving one person's status and note for a day within a month.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceDayWriteRequest(
    val personId: String,
    val monthKey: String,
    val day: Int,
    val status: String,
    val note: String,
)
