/*
 * Holds one attendance timeline entry as id, action and time strings.
 */
package com.tordavex.cso.staff.ui

internal data class AttendanceTimelineDraft(
    val id: String,
    val action: String,
    val time: String,
)
