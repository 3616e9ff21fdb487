package com.tordavex.cso.staff.ui

private data class RosterAttendanceMark(
    val status: String,
    val label: String,
    val note: String,
    val lateMinutes: Int,
)
