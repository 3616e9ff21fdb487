/*
 * Immutable value holding a status, label and note, plus late minutes as an integer.
 */
package com.tordavex.cso.staff.ui

internal data class RosterAttendanceMark(
    val status: String,
    val label: String,
    val note: String,
    val lateMinutes: Int,
)
