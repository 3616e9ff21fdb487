/*
 * Fetches one month's attendance as raw JSON through the model's API when invoked.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal class AttendanceMonthCall(
    private val model: CsoViewModel,
    private val monthKey: String,
) {
    suspend operator fun invoke(): JsonObject =
        model.api.attendanceMonth(monthKey)
}
