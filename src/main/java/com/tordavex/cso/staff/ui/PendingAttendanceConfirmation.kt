/*
 * Immutable value pairing a nullable requested action with a non-null resolved action, plus method
 * and serial.
 */
package com.tordavex.cso.staff.ui

internal data class PendingAttendanceConfirmation(
    val requestedAction: String?,
    val resolvedAction: String,
    val method: String,
    val serial: String,
)
