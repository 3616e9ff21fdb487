/*
 * Holds one roster day's shifts, leave flags and overwork hours.
 */
package com.tordavex.cso.staff.ui

internal data class AndroidRosterDay(
    val shifts: List<AndroidShiftOption>,
    val dayOff: Boolean,
    val sickLeave: Boolean,
    val overworkHours: Int,
) {
    val isWork: Boolean get() = shifts.isNotEmpty()
    /**
     * Sums each shift's paid minutes, giving zero when there are no shifts.
     */
    val plannedMinutes: Int get() = shifts.sumOf { it.paidMinutes }
}
