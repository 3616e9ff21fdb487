/*
 * Folds one attendance scan (check in, break start, break end or check out) into a JSON work-hours
 * record, then places that record on a person in an attendance roster.
 * applyQueuedWorkScanToWorkHours finds the day entry for the scan's Cairo calendar date and
 * rebuilds that day's sessions and breaks. It then recomputes the day's minutes and shifts the
 * rolling today, week, month, year and total counters by the day's change.
 * upsertAttendancePersonWorkHours writes the result onto matching people, with a status and a note
 * taken from the open check-in and break markers. The private readers treat missing, non-numeric
 * or non-positive values as absent or zero.
 */
package com.tordavex.cso.staff.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Returns the input unchanged, or an empty object when it was null, for a repeated timestamp, an
 * unknown action, or a scan that does not fit the current state, such as a break end while not on
 * break. Otherwise it builds and returns a new object.
 */
internal fun applyQueuedWorkScanToWorkHours(
    current: JsonObject?,
    action: String,
    occurredAtMs: Long,
    scanMethod: String,
): JsonObject {
    val workHours = current?.toMutableMap() ?: mutableMapOf()
    // The day is chosen by Cairo local date whatever the device zone, so a scan at 23:30 UTC falls
    // on the next Cairo day.
    val dateKey = Instant.ofEpochMilli(occurredAtMs).atZone(ZoneId.of("Africa/Cairo")).toLocalDate().toString()
    val previousDays = (workHours["days"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    val existingDay = previousDays.firstOrNull { it.string("dateKey") == dateKey }
    var checkInAtMs = existingDay.longOrNull("checkInAtMs")
    var checkInMethod = existingDay.stringOrNull("checkInMethod")
    var checkOutAtMs = existingDay.longOrNull("checkOutAtMs")
    var checkOutMethod = existingDay.stringOrNull("checkOutMethod")
    val sessions = (existingDay?.get("sessions") as? JsonArray)?.mapNotNull { it as? JsonObject }?.toMutableList() ?: mutableListOf()
    val breaks = (existingDay?.get("breaks") as? JsonArray)?.mapNotNull { it as? JsonObject }?.toMutableList() ?: mutableListOf()
    // A scan with the same timestamp has already been recorded; leave the state unchanged.
    val alreadyApplied = when (action) {
        "check_in" -> checkInAtMs == occurredAtMs || sessions.any { it.longOrNull("startAtMs") == occurredAtMs }
        "check_out" -> checkOutAtMs == occurredAtMs || sessions.any { it.longOrNull("endAtMs") == occurredAtMs }
        "break_start" -> breaks.any { it.longOrNull("startAtMs") == occurredAtMs }
        "break_end" -> breaks.any { it.longOrNull("endAtMs") == occurredAtMs }
        else -> false
    }
    if (alreadyApplied) return current ?: JsonObject(workHours)

    // Day-level flags win. When the day has none, the record-level open markers decide, so the
    // first scan of a new day still sees a check-in left open the day before.
    val previousIsOpen = existingDay.boolean("isOpen") ?: (current.longOrNull("openCheckInAtMs") != null)
    val previousIsOnBreak = existingDay.boolean("isOnBreak") ?: (current.longOrNull("openBreakStartAtMs") != null)
    var isOpen = previousIsOpen
    var isOnBreak = false
    var openCheckInAtMs = current.longOrNull("openCheckInAtMs")
    var openBreakStartAtMs: Long? = null
    // Elapsed time is measured from the last scan of any kind, or else from the open check-in. For
    // example, a last scan at 09:00 and a check out at 17:30 give 510 minutes.
    val attendanceBaseAtMs = current.longOrNull("lastScanAtMs") ?: openCheckInAtMs ?: occurredAtMs
    // Time only accrues while a check-in was open before this scan, so a check-in itself adds 0.
    // Negative gaps from out-of-order scans are clamped to 0, and partial minutes are dropped.
    val attendanceDeltaMinutes = if (openCheckInAtMs == null) 0 else {
        (((occurredAtMs - attendanceBaseAtMs).coerceAtLeast(0L)) / 60_000L).toInt()
    }

    // A day that has check-in and check-out times but no session list gets a closed session
    // rebuilt from them. It also gets an open one when a later check-in is still open, so the
    // check-out branch has a session to close.
    if (sessions.isEmpty() && checkInAtMs != null && checkOutAtMs != null && checkOutAtMs > checkInAtMs) {
        sessions += workSessionJson(
            startAtMs = checkInAtMs,
            endAtMs = checkOutAtMs,
        )
        if (openCheckInAtMs != null && openCheckInAtMs > checkOutAtMs) {
            sessions += workSessionJson(openCheckInAtMs, null)
        }
    }

    when (action) {
        "check_in" -> {
            // A second check-in while open is ignored rather than opening a parallel session.
            if (previousIsOpen) return current ?: JsonObject(workHours)
            // The day's first check-in time and method are kept; later check-ins only add
            // sessions.
            if (checkInAtMs == null) checkInAtMs = occurredAtMs
            checkInMethod = checkInMethod ?: scanMethod
            isOpen = true
            isOnBreak = false
            openCheckInAtMs = occurredAtMs
            sessions += workSessionJson(occurredAtMs, null)
        }
        "break_start" -> {
            if (!previousIsOpen || previousIsOnBreak) return current ?: JsonObject(workHours)
            if (breaks.none { it.longOrNull("startAtMs") == occurredAtMs }) {
                breaks += workBreakJson(
                    startAtMs = occurredAtMs,
                    startMethod = scanMethod,
                    endAtMs = null,
                    endMethod = null,
                )
            }
            isOnBreak = true
            openBreakStartAtMs = occurredAtMs
        }
        "break_end" -> {
            if (!previousIsOpen || !previousIsOnBreak) return current ?: JsonObject(workHours)
            // Closes the most recent break with no end. If there is no such break, or its start is
            // missing, the record is left unchanged.
            val last = breaks.indexOfLast { it.longOrNull("endAtMs") == null }
            if (last < 0) return current ?: JsonObject(workHours)
            val startedAtMs = breaks[last].longOrNull("startAtMs") ?: return current ?: JsonObject(workHours)
            breaks[last] = workBreakJson(
                startAtMs = startedAtMs,
                startMethod = breaks[last].stringOrNull("startMethod"),
                endAtMs = occurredAtMs,
                endMethod = scanMethod,
            )
            isOnBreak = false
        }
        "check_out" -> {
            if (!previousIsOpen) return current ?: JsonObject(workHours)
            // Check-out first closes any break still open, ending it at the check-out time.
            val openBreakIndex = breaks.indexOfLast { it.longOrNull("endAtMs") == null }
            if (openBreakIndex >= 0) {
                val startedAtMs = breaks[openBreakIndex].longOrNull("startAtMs")
                breaks[openBreakIndex] = workBreakJson(
                    startAtMs = startedAtMs ?: occurredAtMs,
                    startMethod = breaks[openBreakIndex].stringOrNull("startMethod"),
                    endAtMs = occurredAtMs,
                    endMethod = scanMethod,
                )
            }
            // The day's check-out time only moves forward, so a late-arriving earlier check-out
            // keeps the later time.
            if (checkOutAtMs == null || occurredAtMs >= checkOutAtMs) {
                checkOutAtMs = occurredAtMs
                checkOutMethod = scanMethod
            }
            // Closes the newest open session. If no session is open, one is created from the open
            // check-in, provided the check-out comes after it.
            val openSessionIndex = sessions.indexOfLast { it.longOrNull("endAtMs") == null }
            if (openSessionIndex >= 0) {
                val startedAtMs = sessions[openSessionIndex].longOrNull("startAtMs")
                sessions[openSessionIndex] = workSessionJson(
                    startAtMs = startedAtMs ?: occurredAtMs,
                    endAtMs = occurredAtMs,
                )
            } else if (openCheckInAtMs != null && occurredAtMs > openCheckInAtMs) {
                sessions += workSessionJson(
                    startAtMs = openCheckInAtMs,
                    endAtMs = occurredAtMs,
                )
            }
            isOpen = false
            isOnBreak = false
            openCheckInAtMs = null
            openBreakStartAtMs = null
        }
        else -> return current ?: JsonObject(workHours)
    }

    // A break still open is counted up to the check-out, or else up to this scan. Milliseconds are
    // summed and floored once, so breaks of 12:00 to 12:30 and 15:00 to 15:10 give 40 minutes.
    val openBreaksEndAtMs = checkOutAtMs ?: occurredAtMs
    val breakMinutes = (breaks.sumOf { breakLog ->
        val startedAtMs = breakLog.longOrNull("startAtMs") ?: openBreaksEndAtMs
        val endedAtMs = breakLog.longOrNull("endAtMs") ?: openBreaksEndAtMs
        (endedAtMs - startedAtMs).coerceAtLeast(0L)
    } / 60_000L).toInt().coerceAtLeast(0)
    // The day's work minutes grow only by this scan's delta; a missing day starts from 0.
    val workMinutes = (existingDay.int("workMinutes") + attendanceDeltaMinutes).coerceAtLeast(0)
    // Starts from the old day entry so keys not written here survive. Cleared times are written as
    // JSON null rather than removed.
    val updatedDay = (existingDay?.toMutableMap() ?: mutableMapOf()).apply {
        put("dateKey", JsonPrimitive(dateKey))
        putOptionalLong("checkInAtMs", checkInAtMs)
        putOptionalString("checkInMethod", checkInMethod)
        putOptionalLong("checkOutAtMs", checkOutAtMs)
        putOptionalString("checkOutMethod", checkOutMethod)
        put("workMinutes", JsonPrimitive(workMinutes))
        put("breakMinutes", JsonPrimitive(breakMinutes))
        put("breakCount", JsonPrimitive(breaks.size))
        put("sessions", JsonArray(sessions))
        put("breaks", JsonArray(breaks))
        put("isOpen", JsonPrimitive(isOpen))
        put("isOnBreak", JsonPrimitive(isOnBreak))
    }.let { JsonObject(it) }
    val previousBreakMinutes = existingDay.int("breakMinutes")
    val previousBreakCount = existingDay.int("breakCount")
    // The rolling counters move by these day-level differences, so rewriting a day never counts
    // its earlier totals twice.
    val workMinutesDeltaForDay = workMinutes - existingDay.int("workMinutes")
    val breakMinutesDeltaForDay = breakMinutes - previousBreakMinutes
    val breakCountDeltaForDay = breaks.size - previousBreakCount
    // A working day is counted once, when the day first gains a check-in time.
    val workingDaysDelta = if (existingDay.longOrNull("checkInAtMs") == null && checkInAtMs != null) 1 else 0
    // The day entry is replaced and days are kept newest first; yyyy-MM-dd strings sort in date
    // order.
    val nextDays = previousDays.filterNot { it.string("dateKey") == dateKey }.toMutableList().apply {
        add(updatedDay)
        sortByDescending { it.string("dateKey") }
    }

    // A scan on a later day than the last scan starts the day's totals again, and the week's
    // (ISO, from Monday), month's and year's when it falls in a new one of those.
    val lastScanDate = current.longOrNull("lastScanAtMs")?.let { Instant.ofEpochMilli(it).atZone(ZoneId.of("Africa/Cairo")).toLocalDate() }
    val scanDate = LocalDate.parse(dateKey)
    fun restarts(keyName: String): Boolean {
        // Only a scan on a strictly later date than the last scan resets anything, so a queued
        // scan from an earlier day never clears counters.
        val last = lastScanDate?.takeIf { scanDate.isAfter(it) } ?: return false
        // Stripping "break" lets both counter families share one rule. "totalminutes" matches no
        // case, so it is never reset. For example, a last scan on Sunday and this scan on Monday
        // reset today and week, and reset month only if the month changed.
        return when (keyName.removePrefix("break").lowercase()) {
            "todayminutes" -> true
            "weekminutes" -> scanDate.with(DayOfWeek.MONDAY) != last.with(DayOfWeek.MONDAY)
            "monthminutes" -> scanDate.withDayOfMonth(1) != last.withDayOfMonth(1)
            "yearminutes" -> scanDate.year != last.year
            else -> false
        }
    }
    for (keyName in listOf("todayMinutes", "weekMinutes", "monthMinutes", "yearMinutes", "totalMinutes")) {
        // Each counter is either reset or kept, then moved by the day's delta and clamped at 0.
        workHours[keyName] = JsonPrimitive(((if (restarts(keyName)) 0 else workHours.int(keyName)) + workMinutesDeltaForDay).coerceAtLeast(0))
    }
    for (keyName in listOf("breakTodayMinutes", "breakWeekMinutes", "breakMonthMinutes", "breakYearMinutes", "breakTotalMinutes")) {
        workHours[keyName] = JsonPrimitive(((if (restarts(keyName)) 0 else workHours.int(keyName)) + breakMinutesDeltaForDay).coerceAtLeast(0))
    }
    workHours["breakCount"] = JsonPrimitive((workHours.int("breakCount") + breakCountDeltaForDay).coerceAtLeast(0))
    workHours["workingDays"] = JsonPrimitive((workHours.int("workingDays") + workingDaysDelta).coerceAtLeast(0))
    workHours["openCheckInAtMs"] = openCheckInAtMs?.let { JsonPrimitive(it) } ?: JsonNull
    // The open break start is published only while checked in and on break, falling back to the
    // start of the last break with no end.
    workHours["openBreakStartAtMs"] = (if (isOpen && isOnBreak) (openBreakStartAtMs ?: breaks.lastOrNull { it.longOrNull("endAtMs") == null }?.longOrNull("startAtMs")) else null)?.let { JsonPrimitive(it) } ?: JsonNull
    // lastScanAtMs becomes the next scan's elapsed-time base and the date for its reset checks.
    workHours["lastScanAtMs"] = JsonPrimitive(occurredAtMs)
    workHours["lastAction"] = JsonPrimitive(action)
    workHours["lastScanMethod"] = JsonPrimitive(scanMethod)
    workHours["days"] = JsonArray(nextDays)
    return JsonObject(workHours)
}

/**
 * Matches people case-insensitively by trimmed id or, when the user has a non-blank username, by
 * username, and updates every match. Entries that are not objects pass through untouched. With no
 * match and a non-blank id, a new person is appended.
 */
internal fun upsertAttendancePersonWorkHours(
    attendance: JsonObject?,
    personId: String,
    user: CsoUser?,
    workHours: JsonObject,
): JsonObject {
    val updated = attendance?.toMutableMap() ?: mutableMapOf()
    val id = personId.trim()
    val people = (updated["people"] as? JsonArray)?.toList().orEmpty()
    var didUpdate = false
    val nextPeople = people.map { item ->
        val person = item as? JsonObject ?: return@map item
        val sameId = person.stringOrNull("id").equals(id, ignoreCase = true)
        val sameUsername = user?.username
            ?.takeIf { it.isNotBlank() }
            ?.let { person.stringOrNull("username").equals(it, ignoreCase = true) }
            ?: false
        if (sameId || sameUsername) {
            didUpdate = true
            attendancePersonWithWorkHours(person, workHours)
        } else {
            item
        }
    }.toMutableList()

    if (!didUpdate && id.isNotEmpty()) {
        // A blank or missing user name falls back to the id for both name fields.
        val displayName = user?.name?.takeIf { it.isNotBlank() } ?: id
        nextPeople += JsonObject(
            buildMap<String, JsonElement> {
                put("id", JsonPrimitive(id))
                user?.username?.takeIf { it.isNotBlank() }?.let { put("username", JsonPrimitive(it)) }
                put("name", JsonPrimitive(displayName))
                put("fullName", JsonPrimitive(displayName))
                put("title", JsonPrimitive(user?.title.orEmpty()))
                put("branch", JsonPrimitive(user?.branch.orEmpty()))
                put("attendanceDays", JsonArray(emptyList()))
                put("workHours", workHours)
                put("attendanceStatus", JsonPrimitive(attendanceStatus(workHours)))
                put("attendanceNote", JsonPrimitive(attendanceNote(workHours)))
            }
        )
    }

    updated["people"] = JsonArray(nextPeople)
    // An existing "branches" array is kept; a missing or non-array value is replaced by an empty
    // array.
    if (updated["branches"] !is JsonArray) updated["branches"] = JsonArray(emptyList())
    return JsonObject(updated)
}

internal fun attendanceForSessionRefresh(
    previousUsername: String?,
    nextUsername: String,
    incomingAttendance: JsonObject?,
    confirmedAttendance: JsonObject?,
    liveAttendance: JsonObject?,
    moduleAttendance: JsonObject?,
): JsonObject? {
    // Attendance delivered with the refresh always wins. Without it, stored attendance is reused
    // only for the same user, compared case-insensitively, and a null previous username counts as
    // a different user. The stored sources are tried as confirmed, then live, then module.
    incomingAttendance?.let { return it }
    if (!previousUsername.equals(nextUsername, ignoreCase = true)) return null
    return confirmedAttendance ?: liveAttendance ?: moduleAttendance
}

private fun attendancePersonWithWorkHours(person: JsonObject, workHours: JsonObject): JsonObject {
    val updated = person.toMutableMap()
    updated["workHours"] = workHours
    updated["attendanceStatus"] = JsonPrimitive(attendanceStatus(workHours))
    updated["attendanceNote"] = JsonPrimitive(attendanceNote(workHours))
    return JsonObject(updated)
}

/**
 * Reports "present" while the record holds an open check-in time, whatever the break state.
 */
private fun attendanceStatus(workHours: JsonObject?): String =
    if (workHours.longOrNull("openCheckInAtMs") != null) "present" else "absent"

/**
 * The break marker is checked first, so someone checked in and on break reads "On break".
 */
private fun attendanceNote(workHours: JsonObject?): String =
    when {
        workHours.longOrNull("openBreakStartAtMs") != null -> "On break"
        workHours.longOrNull("openCheckInAtMs") != null -> "Checked in"
        else -> "Checked out"
    }

/**
 * A null end time is written as JSON null, and isOpen mirrors that missing end.
 */
private fun workSessionJson(startAtMs: Long, endAtMs: Long?): JsonObject =
    buildJsonObject {
        put("startAtMs", startAtMs)
        put("endAtMs", endAtMs)
        put("isOpen", endAtMs == null)
    }

private fun workBreakJson(startAtMs: Long, startMethod: String?, endAtMs: Long?, endMethod: String?): JsonObject {
    // Minutes are floored and clamped at 0; an open break records 0 until it is closed.
    val minutes = endAtMs?.let { (it - startAtMs).coerceAtLeast(0L).div(60_000L).toInt() } ?: 0
    return buildJsonObject {
        put("startAtMs", startAtMs)
        put("startMethod", startMethod)
        put("endAtMs", endAtMs)
        put("endMethod", endMethod)
        put("minutes", minutes)
        put("isOpen", endAtMs == null)
    }
}

/**
 * A missing key or non-integer content such as "12.5" reads as 0. jsonPrimitive throws when the
 * value is an object or array.
 */
private fun JsonObject?.int(key: String): Int =
    this?.get(key)?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0

/**
 * Zero and negative values count as absent, so 0 can never mark a real timestamp.
 */
private fun JsonObject?.longOrNull(key: String): Long? =
    this?.get(key)?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.takeIf { it > 0L }

private fun JsonObject?.string(key: String): String =
    stringOrNull(key).orEmpty()

private fun JsonObject?.stringOrNull(key: String): String? =
    this?.get(key)?.jsonPrimitive?.contentOrNull

/**
 * Returns null for missing or non-boolean values, which lets callers fall back to other fields.
 */
private fun JsonObject?.boolean(key: String): Boolean? =
    this?.get(key)?.jsonPrimitive?.booleanOrNull

/**
 * Reads counters from the top-level map while it is being edited, with the same 0 default.
 */
private fun Map<String, JsonElement>.int(key: String): Int =
    this[key]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 0

private fun MutableMap<String, JsonElement>.putOptionalLong(key: String, value: Long?) {
    put(key, value?.let { JsonPrimitive(it) } ?: JsonNull)
}

/**
 * Writes an explicit JSON null for a missing value, so an older value copied from the previous day
 * entry is overwritten.
 */
private fun MutableMap<String, JsonElement>.putOptionalString(key: String, value: String?) {
    put(key, value?.let { JsonPrimitive(it) } ?: JsonNull)
}
