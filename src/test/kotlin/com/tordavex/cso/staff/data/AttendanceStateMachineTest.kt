/*
 * Tests applyQueuedWorkScanToWorkHours, which folds one queued scan (action, time, method) into a
 * work-hours JsonObject, starting from null. A check-in followed by a check-out credits the
 * minutes between them, and replaying the same scan returns the identical object. A later day
 * resets the day and week totals, while month and total keep adding. A break with no open check-in
 * changes nothing.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AttendanceStateMachineTest {
    private val nineAm = 1_767_250_800_000L // 2026-01-01T09:00+02:00 (Cairo)

    /**
     * Reads a total as an Int, and throws if the key is missing, which fails the test.
     */
    private fun JsonObject.minutes(key: String) = getValue(key).jsonPrimitive.int

    @Test
    fun checkInThenOutCreditsWorkedMinutesOnce() {
        val checkedIn = applyQueuedWorkScanToWorkHours(null, "check_in", nineAm, "nfc")
        // The check-out is 47 × 60,000 = 2,820,000 ms after check-in, so 47 minutes are credited.
        val out = applyQueuedWorkScanToWorkHours(checkedIn, "check_out", nineAm + 47 * 60_000L, "nfc")
        assertEquals(47, out.minutes("todayMinutes"))
        // Replaying the same queued scan must not count the minutes twice.
        assertSame(out, applyQueuedWorkScanToWorkHours(out, "check_out", nineAm + 47 * 60_000L, "nfc"))
    }

    @Test
    fun aScanOnALaterDayStartsTheDayAndWeekTotalsAgain() {
        val thursday = applyQueuedWorkScanToWorkHours(
            applyQueuedWorkScanToWorkHours(null, "check_in", nineAm, "nfc"), "check_out", nineAm + 47 * 60_000L, "nfc",
        )
        // That is 4 × 86,400,000 ms later. After 30 more minutes, today and week hold 30, while
        // month and total hold 47 + 30 = 77.
        val monday = nineAm + 4 * 86_400_000L // 2026-01-05, the next ISO week, the same month
        val out = applyQueuedWorkScanToWorkHours(
            applyQueuedWorkScanToWorkHours(thursday, "check_in", monday, "nfc"), "check_out", monday + 30 * 60_000L, "nfc",
        )
        assertEquals(listOf(30, 30, 77, 77), listOf("todayMinutes", "weekMinutes", "monthMinutes", "totalMinutes").map { out.minutes(it) })
    }

    @Test
    fun breakOutsideAnOpenCheckInIsIgnored() {
        // With no check-in open, the result has no "days" entry at all.
        val unchanged = applyQueuedWorkScanToWorkHours(null, "break_start", nineAm, "qr")
        assertEquals(null, unchanged["days"])
    }
}
