/*
 * Saves one day's attendance status and note for a person in a month by wrapping the arguments in
 * a single write request and returning the API reply.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun CsoViewModel.saveAttendanceDayRequest(
    personId: String,
    monthKey: String,
    day: Int,
    status: String,
    note: String,
): JsonObject =
            api.saveAttendanceDay(
                AttendanceDayWriteRequest(
                    personId = personId,
                    monthKey = monthKey,
                    day = day,
                    status = status,
                    note = note,
                ),
            )
