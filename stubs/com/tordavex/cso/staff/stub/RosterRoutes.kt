// Stand-in for the CSO server's shifts area (roster rows by scope, shift definitions, fines per
// person and month, DSC rules), used by the tests and the start.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.RosterBatchWriteRequest
import com.tordavex.cso.staff.data.ShiftWriteRequest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.IsoFields
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.MockResponse

internal class RosterRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }
    private val cairo = ZoneId.of("Africa/Cairo")
    private val itemId = Regex("""roster-week-(\d{4})-w(\d{2})-(.+)-(\d{4}-\d{2}-\d{2})-(.+)""")
    private val clock = Regex("""([01]\d|2[0-3]):([0-5]\d)""")
    private val marks = setOf("OFF", "SICK", "OVERTIME")

    override fun handle(call: StubCall): MockResponse? {
        val route = call.method to call.path
        if (route.second !in setOf("/api/roster", "/api/shifts", "/api/fines", "/api/setup/dsc-rules")) return null
        val user = call.user ?: return apiError(401, "unauthorized")
        return when (route) {
            "GET" to "/api/roster" -> snapshot(user, call.query["scope"])
            "POST" to "/api/roster" -> granted(user, "editNav", "ROSTER") { saveItems(user, call) }
            "GET" to "/api/shifts" -> json(obj("ok" to true, "modules" to obj("shifts" to JsonArray(db.rows("shifts")))))
            "POST" to "/api/shifts" -> granted(user, "editNav", "SHIFTS") { saveShift(call) }
            "GET" to "/api/fines" -> granted(user, "nav", "FINES", "MY_FINES") { fines(user, call.query["monthKey"].orEmpty()) }
            "POST" to "/api/setup/dsc-rules" -> granted(user, "editNav", "FINES", "SETUP") { saveRules(call) }
            else -> apiError(405, "method_not_allowed")
        }
    }

    private fun snapshot(user: JsonObject, scope: String?): MockResponse {
        val shifts = "shifts" to JsonArray(db.rows("shifts"))
        return when (scope) {
            null -> granted(user, "nav", "ROSTER", "SHIFT_PLANNER", "SHIFTS") { modules(shifts, "roster" to JsonArray(db.rows("roster"))) }
            "board" -> granted(user, "nav", "ROSTER") {
                modules(shifts, "roster" to JsonArray(db.rows("roster")), "roster_board" to obj("attendance" to JsonArray(attendanceMarks())))
            }
            "report" -> granted(user, "nav", "SHIFT_REPORT") { modules(shifts, "shift_report" to JsonArray(report())) }
            "my" -> modules(shifts, "my_roster" to JsonArray(myRows(user.text("personId"))))
            else -> apiError(400, "invalid_scope")
        }
    }

    // Each row is one person, day and shift (or OFF / SICK / OVERTIME); a blank value clears it, and
    // the row stays so the next read returns the cleared state.
    private fun saveItems(user: JsonObject, call: StubCall): MockResponse {
        val items = decoder.decodeFromJsonElement<RosterBatchWriteRequest>(requireNotNull(call.body) { "invalid_json" }).items
        require(items.isNotEmpty()) { "items_required" }
        val shiftIds = db.rows("shifts").mapNotNull { it.text("id") }.toSet()
        val saved = items.map { item ->
            val match = requireNotNull(itemId.matchEntire(item.id)) { "invalid_roster_id" }
            val (year, week, personId, dateText, shiftId) = match.destructured
            val date = parse("invalid_date") { LocalDate.parse(dateText) }
            require(date.get(IsoFields.WEEK_BASED_YEAR) == year.toInt() && date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == week.toInt()) { "invalid_roster_week" }
            require(person(personId) != null) { "unknown_person" }
            require(shiftId in shiftIds || shiftId in marks) { "unknown_shift" }
            require(item.view in setOf("day", "week", "month", "board")) { "invalid_view" }
            if (shiftId == "OVERTIME") require(item.value.isBlank() || item.value.toIntOrNull() in 0..12) { "invalid_overtime" }
            obj("id" to item.id, "view" to item.view, "label" to item.label, "value" to item.value.trim(), "note" to item.note,
                "personId" to personId, "date" to dateText, "shiftId" to shiftId, "savedBy" to user.text("username"))
        }
        val byId = db.rows("roster").associateBy { it.text("id") }.toMutableMap()
        saved.forEach { byId[it.text("id")] = it }
        db.data["roster"] = JsonArray(byId.values.toList())
        return json(obj("ok" to true, "rosterItems" to JsonArray(saved)))
    }

    private fun saveShift(call: StubCall): MockResponse {
        val request = decoder.decodeFromJsonElement<ShiftWriteRequest>(requireNotNull(call.body) { "invalid_json" })
        require(request.name.isNotBlank()) { "name_required" }
        require(minutes(request.time) != null) { "invalid_time" }
        require(request.note.isBlank() || clock.matches(request.note.trim())) { "invalid_arrival" }
        require(request.status in setOf("active", "archived")) { "invalid_status" }
        val row = obj("id" to request.id.ifBlank { db.nextId("S") }, "name" to request.name.trim(), "time" to request.time.trim(),
            "confirmed" to request.confirmed, "status" to request.status, "note" to request.note.trim())
        val rows = db.rows("shifts")
        db.data["shifts"] = JsonArray(if (rows.any { it.text("id") == row.text("id") }) rows.map { if (it.text("id") == row.text("id")) row else it } else rows + row)
        return json(obj("ok" to true, "shift" to row))
    }

    // FINES sees every fined person of the month; everyone also gets their own month, fined or not.
    private fun fines(user: JsonObject, monthKey: String): MockResponse {
        val month = parse("invalid_month") { YearMonth.parse(monthKey) }.toString()
        val monthFines = db.rows("fines").filter { it.text("date").orEmpty().startsWith("$month-") }
        fun entry(personId: String, name: String?): JsonObject {
            val own = monthFines.filter { it.text("personId") == personId }.sortedBy { it.text("date") }
            return obj("personId" to personId, "name" to name, "monthKey" to month,
                "totalDsc" to own.sumOf { it["dsc"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }, "fines" to JsonArray(own))
        }
        val patch = mutableMapOf(
            "my_fines" to obj("monthKey" to month, "people" to JsonArray(listOfNotNull(user.text("personId")?.let { entry(it, user.text("name")) }))),
            "dscRules" to (db.data["dscRules"] ?: JsonObject(emptyMap())),
        )
        if (user.has("nav", "FINES")) {
            val fined = monthFines.mapNotNull { it.text("personId") }.distinct().map { entry(it, person(it)?.text("name")) }
            patch["fines"] = obj("monthKey" to month, "people" to JsonArray(fined))
        }
        return json(obj("ok" to true, "modules" to JsonObject(patch)))
    }

    // Only the rules the server knows can change, and only to non-negative numbers.
    private fun saveRules(call: StubCall): MockResponse {
        val rules = requireNotNull(call.body?.get("rules") as? JsonObject) { "rules_required" }
        val current = (db.data["dscRules"] as? JsonObject).orEmpty()
        require(rules.isNotEmpty() && rules.keys.all { it in current }) { "unknown_rule" }
        require(rules.values.all { ((it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.doubleOrNull ?: -1.0) >= 0.0 }) { "invalid_rule_value" }
        val merged = JsonObject(current + rules)
        db.data["dscRules"] = merged
        return json(obj("ok" to true, "modules" to obj("dscRules" to merged)))
    }

    private fun myRows(personId: String?): List<JsonObject> {
        val shifts = db.rows("shifts").associateBy { it.text("id") }
        return active().filter { personId != null && it.text("personId") == personId }.sortedBy { it.text("date") }.map { row ->
            val shift = shifts[row.text("shiftId")]
            JsonObject(row + obj("shift" to (shift?.text("name") ?: row.text("shiftId")), "time" to (shift?.text("time") ?: row.text("value"))))
        }
    }

    private fun report(): List<JsonObject> {
        val shifts = db.rows("shifts").associateBy { it.text("id") }
        return active().groupBy { it.text("personId") }.map { (personId, rows) ->
            val worked = rows.filter { it.text("shiftId") in shifts }
            obj("id" to personId, "name" to person(personId.orEmpty())?.text("name"), "shifts" to worked.size,
                "plannedMinutes" to worked.sumOf { minutes(shifts[it.text("shiftId")]?.text("time").orEmpty()) ?: 0 },
                "offDays" to rows.count { it.text("shiftId") == "OFF" }, "sickDays" to rows.count { it.text("shiftId") == "SICK" },
                "overtimeHours" to rows.filter { it.text("shiftId") == "OVERTIME" }.sumOf { it.text("value")?.toIntOrNull() ?: 0 })
        }.sortedBy { it.text("name") }
    }

    // The board's marks come from the check-ins the attendance area records: the first check-in of
    // a day against the earliest planned shift start of that day.
    private fun attendanceMarks(): List<JsonObject> {
        val shifts = db.rows("shifts").associateBy { it.text("id") }
        return db.rows("attendanceEvents").filter { it.text("action") == "check_in" }.mapNotNull { event ->
            val at = event["occurredAtMs"]?.jsonPrimitive?.longOrNull?.let { Instant.ofEpochMilli(it).atZone(cairo) } ?: return@mapNotNull null
            Triple(event.text("personId"), at.toLocalDate().toString(), at.hour * 60 + at.minute)
        }.groupBy { it.first to it.second }.map { (key, checkIns) ->
            val (personId, date) = key
            val arrived = checkIns.minOf { it.third }
            val start = active().filter { it.text("personId") == personId && it.text("date") == date }
                .mapNotNull { row -> shifts[row.text("shiftId")]?.text("time")?.let(clock::find)?.destructured?.let { (h, m) -> h.toInt() * 60 + m.toInt() } }
                .minOrNull()
            val late = if (start == null) 0 else (arrived - start).coerceAtLeast(0)
            obj("personId" to personId, "date" to date, "status" to if (late > 0) "LATE" else "PRESENT",
                "label" to "%02d:%02d".format(arrived / 60, arrived % 60), "note" to "", "lateMinutes" to late)
        }
    }

    private fun active() = db.rows("roster").filter { it.text("value").orEmpty().let { v -> v.isNotBlank() && v != "0" } }

    // "08:00–16:00" is 480 minutes; a shift that ends after midnight wraps.
    private fun minutes(time: String): Int? {
        val ends = clock.findAll(time).map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }.toList()
        if (ends.size != 2) return null
        return (ends[1] - ends[0] + 1440) % 1440
    }

    private fun person(id: String) = ((db.data["modules"] as? JsonObject)?.get("people") as? JsonArray)
        ?.map { it as JsonObject }?.firstOrNull { it.text("id") == id }

    private fun modules(vararg pairs: Pair<String, Any?>) = json(obj("ok" to true, "modules" to obj(*pairs)))

    private fun JsonObject.has(list: String, vararg codes: String) = this[list]?.jsonArray?.any { it.jsonPrimitive.content in codes } == true

    private fun granted(user: JsonObject, list: String, vararg codes: String, block: () -> MockResponse) =
        if (user.has(list, *codes)) block() else apiError(403, "forbidden")

    private fun <T> parse(code: String, block: () -> T): T = runCatching(block).getOrElse { throw IllegalArgumentException(code) }
}
