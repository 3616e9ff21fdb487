// Stand-in for the CSO server's attendance area (NFC/QR work scans, live attendance, the month view
// and day saves, corrections, manager-assisted check-in, the dynamic work QR), used by the tests and
// the start. Every figure is worked out from one list of attendance events, so a scan, a
// correction or a manager check-in shows in the next read of every other view.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.AttendanceCorrectionWriteRequest
import com.tordavex.cso.staff.data.AttendanceDayWriteRequest
import com.tordavex.cso.staff.data.AttendanceTimelineCorrectionWriteRequest
import com.tordavex.cso.staff.data.ManagerAssistedCheckInRequest
import com.tordavex.cso.staff.data.WorkScanRequest
import com.tordavex.cso.staff.data.requiresImmediateWorkScanConfirmation
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse

internal class AttendanceRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }
    private val zone = ZoneId.of("Africa/Cairo")
    private val statuses = setOf("PRESENT", "LATE", "VERY LATE", "ABSENT", "OFF", "SICK")
    private val sources = setOf("employee_confirmed", "manager_witnessed", "technical_issue")

    // Open check-in and break start of one person; a step that doesn't fit gives null.
    private data class Shift(val checkInAtMs: Long? = null, val breakStartAtMs: Long? = null) {
        fun step(action: String, atMs: Long): Shift? = when (action) {
            "check_in" -> if (checkInAtMs == null) Shift(atMs) else null
            "break_start" -> if (checkInAtMs != null && breakStartAtMs == null) copy(breakStartAtMs = atMs) else null
            "break_end" -> if (breakStartAtMs != null) copy(breakStartAtMs = null) else null
            "check_out" -> if (checkInAtMs != null) Shift() else null
            else -> null
        }
        fun next() = when { breakStartAtMs != null -> "break_end"; checkInAtMs != null -> "check_out"; else -> "check_in" }
    }

    override fun handle(call: StubCall): MockResponse? {
        if (!call.path.startsWith("/api/attendance/")) return null
        val user = call.user ?: return apiError(401, "unauthorized")
        return when (call.method to call.path.removePrefix("/api/attendance/")) {
            "POST" to "scan" -> scan(user, decode(call))
            "GET" to "live" -> json(obj("ok" to true, "attendance" to live(user), "serverTimeMs" to now()))
            "GET" to "month" -> granted(user, "nav", "ATTENDANCE", "REPORTS") { json(month(call.query["monthKey"].orEmpty())) }
            "POST" to "day" -> granted(user, "editNav", "ATTENDANCE") { saveDay(user, decode(call)) }
            "GET" to "corrections" -> granted(user, "editNav", "ATTENDANCE") { json(corrections()) }
            "POST" to "corrections" -> granted(user, "editNav", "ATTENDANCE") { correct(user, decode(call)) }
            "POST" to "timeline-corrections" -> granted(user, "editNav", "ATTENDANCE") { timeline(user, decode(call)) }
            "POST" to "manager-check-in" -> granted(user, "editNav", "ATTENDANCE") { managerCheckIn(user, decode(call)) }
            "GET" to "qr" -> granted(user, "nav", "QR_DISPLAY") { json(obj("ok" to true, "qr" to issueQr(user))) }
            else -> null
        }
    }

    private inline fun <reified T> decode(call: StubCall): T = decoder.decodeFromJsonElement(requireNotNull(call.body) { "invalid_json" })

    private fun granted(user: JsonObject, list: String, vararg modules: String, block: () -> MockResponse): MockResponse =
        if (user[list]?.jsonArray?.any { it.jsonPrimitive.content in modules } == true) block() else apiError(403, "forbidden")

    private fun now() = System.currentTimeMillis()
    private fun dateKey(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toString()
    private fun JsonObject.ms(key: String) = text(key)?.toLongOrNull() ?: 0L
    private fun people() = (db.data["modules"] as? JsonObject)?.get("people")?.jsonArray?.map { it as JsonObject }.orEmpty()
    private fun person(id: String) = people().firstOrNull { it.text("id") == id }
    private fun events(personId: String) = db.rows("attendanceEvents").filter { it.text("personId") == personId }.sortedBy { it.ms("occurredAtMs") }
    private fun shiftOf(events: List<JsonObject>) = events.fold(Shift()) { shift, e -> shift.step(e.text("action").orEmpty(), e.ms("occurredAtMs")) ?: shift }

    private fun addEvent(personId: String, action: String, atMs: Long, method: String, vararg extra: Pair<String, Any?>): JsonObject =
        obj("id" to db.nextId("AE"), "personId" to personId, "action" to action, "occurredAtMs" to atMs, "method" to method, *extra)
            .also { db.append("attendanceEvents", it) }

    // One day's figures; a shift still open counts up to now.
    private fun day(key: String, events: List<JsonObject>): JsonObject {
        var shift = Shift()
        var workMs = 0L
        var breakMs = 0L
        events.forEach { e ->
            val at = e.ms("occurredAtMs")
            if (e.text("action") == "check_out") workMs += at - (shift.checkInAtMs ?: at)
            if (e.text("action") in setOf("break_end", "check_out")) breakMs += at - (shift.breakStartAtMs ?: at)
            shift = shift.step(e.text("action").orEmpty(), at) ?: shift
        }
        shift.checkInAtMs?.let { workMs += now() - it }
        shift.breakStartAtMs?.let { breakMs += now() - it }
        return obj(
            "dateKey" to key,
            "checkInAtMs" to events.firstOrNull { it.text("action") == "check_in" }?.ms("occurredAtMs"),
            "checkOutAtMs" to events.lastOrNull { it.text("action") == "check_out" }?.ms("occurredAtMs"),
            "workMinutes" to (workMs - breakMs).coerceAtLeast(0) / 60_000,
            "breakMinutes" to breakMs / 60_000,
            "isOpen" to (shift.checkInAtMs != null), "isOnBreak" to (shift.breakStartAtMs != null),
            "events" to JsonArray(events),
        )
    }

    private fun workHours(personId: String): JsonObject {
        val events = events(personId)
        val shift = shiftOf(events)
        val days = events.groupBy { dateKey(it.ms("occurredAtMs")) }.map { (key, list) -> day(key, list) }.sortedByDescending { it.text("dateKey") }
        return obj(
            "openCheckInAtMs" to shift.checkInAtMs, "openBreakStartAtMs" to shift.breakStartAtMs,
            "todayMinutes" to (days.firstOrNull { it.text("dateKey") == dateKey(now()) }?.ms("workMinutes") ?: 0),
            "lastAction" to events.lastOrNull()?.text("action"), "lastScanAtMs" to events.lastOrNull()?.ms("occurredAtMs"),
            "days" to JsonArray(days),
        )
    }

    private fun attendancePerson(person: JsonObject): JsonObject {
        val hours = workHours(person.text("id")!!)
        val note = when { hours.ms("openBreakStartAtMs") > 0 -> "On break"; hours.ms("openCheckInAtMs") > 0 -> "Checked in"; else -> "Checked out" }
        return JsonObject(person + obj("workHours" to hours, "attendanceStatus" to if (hours.ms("openCheckInAtMs") > 0) "present" else "absent", "attendanceNote" to note))
    }

    // Staff without the Present Employees module see only themselves.
    private fun live(user: JsonObject): JsonObject {
        val all = user["nav"]?.jsonArray?.any { it.jsonPrimitive.content == "PRESENT" } == true
        val people = people().filter { all || it.text("id") == user.text("personId") }.map(::attendancePerson)
        val branches = people.groupBy { it.text("branch").orEmpty() }.map { (name, list) ->
            obj("name" to name, "present" to list.count { it.text("attendanceStatus") == "present" })
        }
        return obj("people" to JsonArray(people), "branches" to JsonArray(branches))
    }

    private fun scanned(personId: String, event: JsonObject, already: Boolean) = json(obj(
        "ok" to true, "alreadyApplied" to already, "personId" to personId, "action" to event.text("action"),
        "event" to event, "workHours" to workHours(personId), "serverTimeMs" to now(),
    ))

    // An outbox resend of a scan already taken answers as before; a QR scan must carry a code this
    // server issued, read inside its validity window.
    private fun scan(user: JsonObject, request: WorkScanRequest): MockResponse {
        val personId = user.text("personId") ?: return apiError(403, "unknown_person")
        db.rows("attendanceEvents").firstOrNull { request.clientScanId.isNotBlank() && it.text("clientScanId") == request.clientScanId }
            ?.let { return scanned(personId, it, true) }
        val serial = request.tagSerial.trim()
        when (request.scanMethod.lowercase()) {
            "nfc" -> if (db.rows("workTags").none { it.text("serial").equals(serial, ignoreCase = true) }) return apiError(403, "invalid_work_tag")
            "qr" -> {
                val code = db.rows("workQrCodes").firstOrNull { it.text("code") == serial } ?: return apiError(403, "invalid_work_qr")
                if (request.occurredAtMs !in code.ms("validFromMs")..code.ms("expiresAtMs")) return apiError(409, "qr_not_valid_at_scan_time")
            }
            else -> return apiError(400, "invalid_scan_method")
        }
        val shift = shiftOf(events(personId))
        val action = request.action ?: shift.next()
        shift.step(action, request.occurredAtMs) ?: return apiError(409, "scan_does_not_match_state")
        if (!request.confirmedImmediateAction &&
            requiresImmediateWorkScanConfirmation(action, shift.checkInAtMs, shift.breakStartAtMs, request.occurredAtMs)
        ) return apiError(409, "immediate_action_not_confirmed")
        val event = addEvent(personId, action, request.occurredAtMs, request.scanMethod.lowercase(), "clientScanId" to request.clientScanId, "offlineQueued" to request.offlineQueued)
        return scanned(personId, event, false)
    }

    // The manager confirms with their own personal chip; a resent request id is not applied twice.
    private fun managerCheckIn(manager: JsonObject, request: ManagerAssistedCheckInRequest): MockResponse {
        require(request.requestId.isNotBlank()) { "request_id_required" }
        db.rows("attendanceEvents").firstOrNull { it.text("requestId") == request.requestId }?.let { event ->
            return json(obj("ok" to true, "alreadyApplied" to true, "action" to event.text("action"), "personId" to request.personId, "event" to event))
        }
        val chip = manager["nfc"] as? JsonObject
        if (chip?.text("serial").equals(request.tagSerial.trim(), ignoreCase = true).not() || chip?.text("key") != request.tagKey) {
            return apiError(403, "manager_nfc_invalid")
        }
        person(request.personId) ?: return apiError(404, "unknown_person")
        require(request.action in setOf("check_in", "check_out") && request.dateKey == dateKey(request.occurredAtMs)) { "invalid_check_in" }
        shiftOf(events(request.personId)).step(request.action, request.occurredAtMs) ?: return apiError(409, "scan_does_not_match_state")
        val event = addEvent(request.personId, request.action, request.occurredAtMs, "manager_nfc", "requestId" to request.requestId, "by" to manager.text("username"))
        return json(obj("ok" to true, "alreadyApplied" to false, "action" to request.action, "personId" to request.personId, "event" to event))
    }

    // A fresh code for one minute; older codes keep their own window, so a scan in flight still counts.
    private fun issueQr(user: JsonObject): JsonObject {
        val from = now()
        val code = obj("code" to "CSO-WORK:${UUID.randomUUID()}", "branch" to user.text("branch"), "validFromMs" to from, "expiresAtMs" to from + 60_000, "bundleExpiresAtMs" to from + 60_000)
        db.append("workQrCodes", code)
        return code
    }

    private fun yearMonth(key: String): YearMonth = requireNotNull(runCatching { YearMonth.parse(key) }.getOrNull()) { "invalid_month" }

    // Days with events or a saved status; a worked day without one reads PRESENT.
    private fun month(key: String): JsonObject {
        val month = yearMonth(key)
        val saved = db.rows("attendanceDays").filter { it.text("monthKey") == key }
        val rows = people().map { person ->
            val id = person.text("id")!!
            val worked = events(id).groupBy { dateKey(it.ms("occurredAtMs")) }.filterKeys { it.startsWith(key) }
            val days = (1..month.lengthOfMonth()).mapNotNull { dayOfMonth ->
                val dateKey = month.atDay(dayOfMonth).toString()
                val override = saved.firstOrNull { it.text("personId") == id && it.text("day") == "$dayOfMonth" }
                val figures = worked[dateKey]?.let { day(dateKey, it) } ?: if (override == null) return@mapNotNull null else obj("dateKey" to dateKey)
                JsonObject(figures + obj("day" to dayOfMonth, "status" to (override?.text("status") ?: "PRESENT"), "note" to override?.text("note").orEmpty()))
            }
            obj("id" to id, "name" to person.text("name"), "title" to person.text("title"), "branch" to person.text("branch"), "days" to JsonArray(days))
        }
        return obj("ok" to true, "modules" to obj("attendanceMonth" to obj("monthKey" to key, "people" to JsonArray(rows))))
    }

    private fun saveDay(user: JsonObject, request: AttendanceDayWriteRequest): MockResponse {
        person(request.personId) ?: return apiError(404, "unknown_person")
        require(request.day in 1..yearMonth(request.monthKey).lengthOfMonth() && request.status in statuses) { "invalid_day" }
        db.data["attendanceDays"] = JsonArray(db.rows("attendanceDays").filterNot {
            it.text("personId") == request.personId && it.text("monthKey") == request.monthKey && it.text("day") == "${request.day}"
        } + obj("personId" to request.personId, "monthKey" to request.monthKey, "day" to request.day, "status" to request.status, "note" to request.note.trim(), "by" to user.text("username")))
        return json(month(request.monthKey))
    }

    // A check-in left open on an earlier day needs a check-out from a manager.
    private fun corrections(): JsonObject {
        val today = dateKey(now())
        val items = people().mapNotNull { person ->
            val events = events(person.text("id")!!)
            val open = shiftOf(events).checkInAtMs ?: return@mapNotNull null
            val checkIn = events.last { it.text("action") == "check_in" }
            if (dateKey(open) >= today) null
            else obj("eventId" to checkIn.text("id"), "personId" to person.text("id"), "name" to person.text("name"), "dateKey" to dateKey(open), "checkInAtMs" to open)
        }
        return obj("ok" to true, "items" to JsonArray(items), "history" to JsonArray(db.rows("attendanceCorrections").reversed()))
    }

    private fun audit(user: JsonObject, kind: String, personId: String?, dateKey: String, reason: String, source: String) {
        require(reason.isNotBlank() && source in sources) { "reason_and_source_required" }
        db.append("attendanceCorrections", obj("id" to db.nextId("AC"), "kind" to kind, "personId" to personId, "dateKey" to dateKey,
            "reason" to reason.trim(), "confirmationSource" to source, "by" to user.text("username"), "atMs" to now()))
    }

    private fun correct(user: JsonObject, request: AttendanceCorrectionWriteRequest): MockResponse {
        val checkIn = db.rows("attendanceEvents").firstOrNull { it.text("id") == request.eventId && it.text("action") == "check_in" }
            ?: return apiError(404, "event_not_found")
        val personId = checkIn.text("personId")!!
        if (shiftOf(events(personId)).checkInAtMs != checkIn.ms("occurredAtMs")) return apiError(409, "already_closed")
        val breaks = listOfNotNull(request.breakStartAtMs, request.breakEndAtMs)
        require(request.checkInAtMs < request.checkOutAtMs && (breaks.isEmpty() || breaks.size == 2 && breaks[0] < breaks[1]) &&
            breaks.all { it in request.checkInAtMs..request.checkOutAtMs }) { "invalid_times" }
        audit(user, "check_out", personId, dateKey(request.checkInAtMs), request.reason, request.confirmationSource)
        db.data["attendanceEvents"] = JsonArray(db.rows("attendanceEvents").map {
            if (it == checkIn) JsonObject(it + obj("occurredAtMs" to request.checkInAtMs)) else it
        })
        if (breaks.isNotEmpty()) {
            addEvent(personId, "break_start", breaks[0], "correction")
            addEvent(personId, "break_end", breaks[1], "correction")
        }
        addEvent(personId, "check_out", request.checkOutAtMs, "correction", "source" to request.confirmationSource)
        return json(obj("ok" to true))
    }

    // The day's events are replaced as a whole; the new list must be a valid shift on that date.
    private fun timeline(user: JsonObject, request: AttendanceTimelineCorrectionWriteRequest): MockResponse {
        person(request.personId) ?: return apiError(404, "unknown_person")
        require(runCatching { LocalDate.parse(request.dateKey) }.isSuccess) { "invalid_date" }
        val events = request.events.sortedBy { it.occurredAtMs }
        if (!request.deleteShift) {
            require(events.isNotEmpty() && events.all { dateKey(it.occurredAtMs) == request.dateKey } &&
                events.fold(Shift() as Shift?) { shift, e -> shift?.step(e.action, e.occurredAtMs) } != null) { "invalid_timeline" }
        }
        audit(user, if (request.deleteShift) "delete_shift" else "timeline", request.personId, request.dateKey, request.reason, request.confirmationSource)
        db.data["attendanceEvents"] = JsonArray(db.rows("attendanceEvents").filterNot {
            it.text("personId") == request.personId && dateKey(it.ms("occurredAtMs")) == request.dateKey
        })
        if (!request.deleteShift) events.forEach { e ->
            db.append("attendanceEvents", obj("id" to e.id.ifBlank { db.nextId("AE") }, "personId" to request.personId, "action" to e.action,
                "occurredAtMs" to e.occurredAtMs, "method" to "correction", "source" to request.confirmationSource))
        }
        return json(obj("ok" to true))
    }
}
