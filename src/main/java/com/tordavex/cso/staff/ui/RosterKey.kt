package com.tordavex.cso.staff.ui

import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

// Locale.US keeps the week label in ASCII digits; ids written under a locale with
// non-ASCII digits are still matched through the legacy prefix.
object RosterKey {
    /**
     * Week-based year, not calendar year: 2024-12-30 gives "2025-w01".
     */
    fun weekLabel(day: LocalDate): String = String.format(
        Locale.US,
        "%04d-w%02d",
        day.get(WeekFields.ISO.weekBasedYear()),
        day.get(WeekFields.ISO.weekOfWeekBasedYear()),
    )

    /**
     * Example: person "p1", 2025-03-05, shift "s2" gives "roster-week-2025-w10-p1-2025-03-05-s2".
     */
    fun itemId(personId: String, day: LocalDate, shiftId: String): String =
        "roster-week-${weekLabel(day)}-$personId-$day-$shiftId"

    fun dayPrefix(personId: String, day: LocalDate): String =
        "roster-week-${weekLabel(day)}-$personId-$day-"

    fun legacyArabicDayPrefix(personId: String, day: LocalDate): String =
        "roster-week---w--$personId-$day-"

    fun matchesDay(id: String, personId: String, day: LocalDate): Boolean =
        id.startsWith(dayPrefix(personId, day)) || id.startsWith(legacyArabicDayPrefix(personId, day))

    /**
     * Legacy ids are matched as the legacy day prefix followed directly by the shift id.
     */
    fun matchesItem(id: String, personId: String, day: LocalDate, shiftId: String): Boolean =
        id == itemId(personId, day, shiftId) || id == legacyArabicDayPrefix(personId, day) + shiftId
}
