// Stand-in for the CSO server's payroll report, used by the tests and the start: it computes a
// month's work rows, daily salary cuts and validation from the roster, shifts, attendance events,
// saved attendance days and DSC rules that the stand-in holds, keeps each generation, and exports
// it as CSV, XLSX or PDF bytes.
package com.tordavex.cso.staff.stub

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class PayrollRoutes(private val db: StubDb) : StubRoutes {
    private val cairo = ZoneId.of("Africa/Cairo")

    override fun handle(call: StubCall): MockResponse? {
        if (!call.path.startsWith("/api/payroll-report")) return null
        val user = call.user ?: return apiError(401, "unauthorized")
        if ("REPORTS" !in user["nav"].toString()) return apiError(403, "forbidden")
        return when {
            call.method == "POST" && call.path == "/api/payroll-report" -> {
                val monthKey = call.body?.text("monthKey").orEmpty()
                val month = requireNotNull(runCatching { YearMonth.parse(monthKey) }.getOrNull()) { "invalid_month" }
                val snapshot = generate(month)
                db.append("payrollReports", snapshot)
                json(obj("ok" to true, "snapshot" to snapshot))
            }
            call.method == "GET" && call.path.endsWith("/export") -> {
                val id = call.path.removePrefix("/api/payroll-report/").removeSuffix("/export")
                val snapshot = db.rows("payrollReports").firstOrNull { it.text("generationId") == id }
                    ?: return apiError(404, "unknown_generation")
                val (bytes, type) = when (call.query["format"]) {
                    "csv" -> csv(snapshot).toByteArray() to "text/csv"
                    "xlsx" -> xlsxDocument(table(snapshot), "Payroll") to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    "pdf" -> pdfDocument(listOf("CSO Payroll Report ${snapshot.text("monthKey")}") + table(snapshot).map { it.joinToString("  ") }) to "application/pdf"
                    else -> return apiError(400, "invalid_format")
                }
                MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
            }
            else -> null
        }
    }

    private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.ms(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    // "08:00–16:00" → start and minutes; a shift that ends past midnight runs into the next day.
    private fun shiftWindow(time: String): Pair<LocalTime, Int>? {
        val parts = time.split('–', '-').map { it.trim() }
        if (parts.size != 2) return null
        val start = runCatching { LocalTime.parse(parts[0]) }.getOrNull() ?: return null
        val end = runCatching { LocalTime.parse(parts[1]) }.getOrNull() ?: return null
        val minutes = (end.toSecondOfDay() - start.toSecondOfDay()) / 60
        return start to if (minutes <= 0) minutes + 24 * 60 else minutes
    }

    private fun dscFor(lateSeconds: Long): Double {
        val rules = db.data["dscRules"] as? JsonObject ?: JsonObject(emptyMap())
        val minutes = lateSeconds / 60
        return when {
            minutes >= 60 -> rules.num("late60") ?: 3.0
            minutes >= 30 -> rules.num("late30") ?: 1.0
            minutes >= 15 -> rules.num("late15") ?: 0.5
            else -> 0.0
        }
    }

    private fun generate(month: YearMonth): JsonObject {
        val monthKey = month.toString()
        val today = LocalDate.now(cairo)
        val shifts = db.rows("shifts").associateBy { it.text("id") }
        val roster = db.rows("roster").filter { it.text("date").orEmpty().startsWith(monthKey) }
        val events = db.rows("attendanceEvents").filter { event ->
            event.ms("occurredAtMs")?.let { YearMonth.from(Instant.ofEpochMilli(it).atZone(cairo)) == month } == true
        }
        val savedDays = db.rows("attendanceDays").filter { it.text("monthKey") == monthKey }
        val errors = mutableListOf<JsonObject>()
        val warnings = mutableListOf<JsonObject>()
        val workRows = mutableListOf<JsonObject>()
        val cutRows = mutableListOf<JsonObject>()
        val people = db.users().filter { person ->
            val id = person.text("personId")
            id != null && (roster.any { it.text("personId") == id } || events.any { it.text("personId") == id })
        }
        for (person in people) {
            val id = person.text("personId")!!
            val name = person.text("name").orEmpty()
            var planned = 0; var real = 0; var late = 0L; var absent = 0; var off = 0; var sick = 0; var dscTotal = 0.0
            for (day in 1..month.lengthOfMonth()) {
                val date = month.atDay(day)
                val shift = roster.firstOrNull { it.text("personId") == id && it.text("date") == date.toString() }
                val saved = savedDays.firstOrNull { it.text("personId") == id && it.text("day") == "$day" }?.text("status")?.uppercase()
                val dayEvents = events.filter { it.text("personId") == id && Instant.ofEpochMilli(it.ms("occurredAtMs")!!).atZone(cairo).toLocalDate() == date }
                    .sortedBy { it.ms("occurredAtMs") }
                val checkIn = dayEvents.firstOrNull { it.text("action") == "check_in" }?.ms("occurredAtMs")
                // Worked time pairs each check-in with the next check-out of the day.
                var openAt: Long? = null
                dayEvents.forEach { event ->
                    when (event.text("action")) {
                        "check_in" -> openAt = openAt ?: event.ms("occurredAtMs")
                        "check_out" -> openAt?.let { real += ((event.ms("occurredAtMs")!! - it) / 60_000).toInt(); openAt = null }
                    }
                }
                if (openAt != null && date.isBefore(today)) {
                    errors += obj("message" to "Check-in without check-out", "employeeName" to name, "dateKey" to date.toString(), "shiftId" to shift?.text("shiftId").orEmpty())
                }
                val isOff = shift?.text("shiftId") == "OFF" || shift?.text("value") == "OFF"
                val window = shift?.takeUnless { isOff }?.let { shiftWindow(it.text("value") ?: shifts[it.text("shiftId")]?.text("time").orEmpty()) }
                when {
                    saved == "SICK" -> sick++
                    saved == "OFF" || isOff -> off++
                    saved == "ABSENT" -> absent++
                }
                if (window == null) {
                    if (checkIn != null && !isOff) warnings += obj("message" to "Worked without a planned shift", "employeeName" to name, "dateKey" to date.toString())
                    continue
                }
                planned += window.second
                val requiredAt = date.atTime(window.first).atZone(cairo).toInstant().toEpochMilli()
                when {
                    checkIn != null -> {
                        val lateSeconds = ((checkIn - requiredAt) / 1000).coerceAtLeast(0)
                        late += lateSeconds
                        val dsc = dscFor(lateSeconds)
                        dscTotal += dsc
                        cutRows += obj(
                            "personId" to id, "name" to name, "dateKey" to date.toString(), "calculatedDsc" to dsc, "effectiveDsc" to dsc,
                            "status" to "CALCULATED", "lateSeconds" to lateSeconds, "requiredArrivalAtMs" to requiredAt,
                            "effectiveCheckInAtMs" to checkIn, "reason" to "Late ${lateSeconds / 60} minutes", "source" to "roster + attendance",
                        )
                    }
                    saved == null && date.isBefore(today) -> {
                        // An absence nobody has decided on stays blank until a manager resolves it.
                        absent++
                        cutRows += obj("personId" to id, "name" to name, "dateKey" to date.toString(), "status" to "NEEDS_REVIEW",
                            "requiredArrivalAtMs" to requiredAt, "reason" to "Planned shift without check-in", "source" to "roster")
                        errors += obj("message" to "Absence without a decision", "employeeName" to name, "dateKey" to date.toString(), "shiftId" to shift.text("shiftId").orEmpty())
                    }
                }
            }
            workRows += obj("personId" to id, "name" to name, "plannedMinutes" to planned, "realMinutes" to real, "lateSeconds" to late,
                "absentDays" to absent, "offDays" to off, "sickDays" to sick, "salaryCutsTotalDsc" to dscTotal)
        }
        val generationId = db.nextId("PAY")
        val checks = listOf("Roster rows read: ${roster.size}", "Attendance events read: ${events.size}", "DSC rules applied").map { obj("message" to it) }
        val valid = errors.isEmpty()
        val exports = JsonObject(listOf("pdf" to "pdf", "xlsx" to "xlsx", "csv" to "csv").associate { (format, ext) ->
            format to obj("path" to "/api/payroll-report/$generationId/export?format=$format", "fileName" to "CSO_Payroll_$monthKey.$ext")
        })
        return obj(
            "generationId" to generationId, "monthKey" to monthKey, "generatedAtMs" to System.currentTimeMillis(),
            "status" to if (valid) "FINAL" else "NEEDS_REVIEW", "employeeCount" to workRows.size,
            "workRows" to JsonArray(workRows), "salaryCutRows" to JsonArray(cutRows),
            "validation" to obj("status" to if (valid) "VALID" else "INVALID", "errors" to JsonArray(errors), "warnings" to JsonArray(warnings), "checks" to JsonArray(checks)),
            "exports" to exports,
        )
    }

    private val columns = listOf("name", "personId", "plannedMinutes", "realMinutes", "lateSeconds", "absentDays", "offDays", "sickDays", "salaryCutsTotalDsc")

    private fun table(snapshot: JsonObject): List<List<String>> =
        listOf(columns) + (snapshot["workRows"] as JsonArray).map { row -> columns.map { (row as JsonObject).text(it).orEmpty() } }

    private fun csv(snapshot: JsonObject): String =
        table(snapshot).joinToString("\r\n", postfix = "\r\n") { row -> row.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } }
}
