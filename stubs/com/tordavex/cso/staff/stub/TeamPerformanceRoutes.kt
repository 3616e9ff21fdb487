// Stand-in for the CSO server's team-performance area (monthly interview board, interviews with
// revisions, comparison, CEO conclusions, PDF/Excel report), used by the tests and the start.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.TeamPerformanceCompareRequest
import com.tordavex.cso.staff.data.TeamPerformanceCompleteRequest
import com.tordavex.cso.staff.data.TeamPerformanceConclusionWriteRequest
import com.tordavex.cso.staff.data.TeamPerformanceCreateRequest
import com.tordavex.cso.staff.data.TeamPerformancePatchRequest
import com.tordavex.cso.staff.data.teamPerformanceGuideV1
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class TeamPerformanceRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }
    private val base = "/api/team-performance"

    override fun handle(call: StubCall): MockResponse? {
        if (!call.path.startsWith("$base/")) return null
        val user = call.user ?: return apiError(401, "unauthorized")
        if (user.list("nav").none { it == "TEAM_PERFORMANCE" }) return apiError(403, "forbidden")
        val parts = call.path.removePrefix("$base/").split('/')
        return when {
            call.method == "GET" && parts == listOf("board") -> json(board(user, call.query))
            call.method == "POST" && parts == listOf("interviews") -> create(user, body(call))
            parts.size == 2 && parts[0] == "interviews" && call.method == "GET" ->
                interview(parts[1])?.let { json(obj("ok" to true, "interview" to view(it, user))) } ?: apiError(404, "interview_not_found")
            parts.size == 2 && parts[0] == "interviews" && call.method == "PATCH" -> patch(user, parts[1], body(call))
            parts.size == 3 && parts[0] == "interviews" && parts[2] == "complete" && call.method == "POST" -> complete(user, parts[1], body(call))
            parts.size == 3 && parts[0] == "people" && parts[2] == "compare" && call.method == "POST" -> compare(user, parts[1], body(call))
            call.method == "POST" && parts == listOf("conclusions") -> conclusion(user, body(call))
            call.method == "GET" && parts == listOf("report") -> report(user, call.query)
            else -> null
        }
    }

    private inline fun <reified T> body(call: StubCall): T = decoder.decodeFromJsonElement(requireNotNull(call.body) { "invalid_json" })

    private fun JsonObject.list(key: String): List<String> = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + obj(*pairs))

    private fun month(key: String?): YearMonth = requireNotNull(runCatching { YearMonth.parse(key.orEmpty()) }.getOrNull()) { "invalid_month" }
    private fun canEvaluate(user: JsonObject) = user.list("editNav").contains("TEAM_PERFORMANCE")
    private fun branches() = db.rows("teamPerformanceBranches")
    private fun interviews() = db.rows("teamPerformanceInterviews")
    private fun interview(id: String) = interviews().firstOrNull { it.text("id") == id }
    private fun save(row: JsonObject) {
        db.data["teamPerformanceInterviews"] = JsonArray(interviews().filterNot { it.text("id") == row.text("id") } + row)
    }

    // Managers with the module's edit right evaluate; the company scope reaches every branch.
    private fun evaluators() = db.users().filter(::canEvaluate).map { user ->
        obj("id" to user.text("username"), "personId" to user.text("personId"), "name" to user.text("name"),
            "branchIds" to JsonArray(branches().map { it.getValue("id") }))
    }

    // Everyone in the company's people list except the evaluators themselves.
    private fun people(): List<JsonObject> {
        val evaluatorIds = evaluators().map { it.text("personId") }.toSet()
        return ((db.data["modules"] as? JsonObject)?.get("people") as? JsonArray).orEmpty().map { it.jsonObject }
            .filter { it.text("id") !in evaluatorIds }
            .map { person ->
                val branch = branches().firstOrNull { it.text("name") == person.text("branch") }
                obj("id" to person.text("id"), "name" to person.text("name"), "title" to person.text("title"),
                    "branchId" to branch?.text("id").orEmpty(), "branchName" to branch?.text("name").orEmpty())
            }
    }

    private fun view(row: JsonObject, user: JsonObject) =
        row.with("canEdit" to (row.text("status") != "completed" && canEvaluate(user)))

    private fun board(user: JsonObject, query: Map<String, String>): JsonObject {
        val month = month(query["monthKey"])
        val branchId = query["branchId"]?.takeIf { it.isNotBlank() }
        val evaluatorId = query["evaluatorId"]?.takeIf { it.isNotBlank() }
        val people = people().filter { branchId == null || it.text("branchId") == branchId }
        val monthInterviews = interviews().filter { row ->
            row.text("monthKey") == month.toString() && (evaluatorId == null || row.text("evaluatorId") == evaluatorId) &&
                people.any { it.text("id") == row.text("personId") }
        }
        return obj(
            "ok" to true, "monthKey" to month.toString(), "branches" to JsonArray(branches()), "evaluators" to JsonArray(evaluators()),
            "people" to JsonArray(people.map { boardPerson(it, month, monthInterviews.filter { row -> row.text("personId") == it.text("id") }) }),
            "interviews" to JsonArray(monthInterviews.map { view(it, user) }),
            "canCreate" to canEvaluate(user), "canCompare" to canEvaluate(user),
        )
    }

    // Four interviews are due a month, one a week; the person's interviews fill the slots by date.
    private fun boardPerson(person: JsonObject, month: YearMonth, rows: List<JsonObject>): JsonObject {
        val sorted = rows.sortedBy { it.text("interviewDate") }
        val completed = sorted.filter { it.text("status") == "completed" }
        val scores = completed.mapNotNull { it.int("scorePercent") }
        val slots = (1..TARGET).map { week ->
            val due = month.atDay(week * 7)
            val row = sorted.getOrNull(week - 1)
            obj("dueDate" to due.toString(),
                "status" to (row?.text("status") ?: if (due.isBefore(LocalDate.now())) "overdue" else "upcoming"),
                "interviewIds" to JsonArray(listOfNotNull(row?.getValue("id"))), "interviewId" to row?.text("id"),
                "interviewDate" to row?.text("interviewDate"), "evaluatorId" to row?.text("evaluatorId"), "evaluatorName" to row?.text("evaluatorName"))
        }
        return person.with("scorePercent" to scores.takeIf { it.isNotEmpty() }?.average()?.let { Math.round(it).toInt() },
            "completedCount" to completed.size, "targetCount" to TARGET, "slots" to JsonArray(slots))
    }

    private fun create(user: JsonObject, request: TeamPerformanceCreateRequest): MockResponse {
        if (!canEvaluate(user)) return apiError(403, "forbidden")
        // The client's request id makes a retried create return the interview it already made.
        interviews().firstOrNull { it.text("requestId") == request.requestId }?.let { return json(obj("ok" to true, "interview" to view(it, user))) }
        val person = people().firstOrNull { it.text("id") == request.personId } ?: return apiError(404, "person_not_found")
        val date = requireNotNull(runCatching { LocalDate.parse(request.interviewDate ?: LocalDate.now().toString()) }.getOrNull()) { "invalid_date" }
        val evaluator = evaluators().firstOrNull { it.text("id") == (request.evaluatorId ?: user.text("username")) } ?: return apiError(400, "evaluator_not_found")
        val month = YearMonth.from(date).toString()
        val now = System.currentTimeMillis()
        val row = obj(
            "id" to db.nextId("TPI"), "requestId" to request.requestId, "personId" to person.text("id"), "branchId" to person.text("branchId"),
            "monthKey" to month, "sequenceNumber" to interviews().count { it.text("personId") == person.text("id") && it.text("monthKey") == month } + 1,
            "interviewDate" to date.toString(), "evaluatorId" to evaluator.text("id"), "evaluatorName" to evaluator.text("name"),
            "guideVersion" to 1, "status" to "draft", "currentStepKey" to teamPerformanceGuideV1.first().stepKey, "revision" to 1,
            "createdBy" to user.text("username"), "createdAtMs" to now, "updatedBy" to user.text("username"), "updatedAtMs" to now,
            "answers" to JsonArray(emptyList()),
        )
        db.append("teamPerformanceInterviews", row)
        return json(obj("ok" to true, "interview" to view(row, user)))
    }

    // A write must name the revision it was based on; anything older is a conflict.
    private fun writable(user: JsonObject, id: String, revision: Long): Pair<JsonObject?, MockResponse?> {
        if (!canEvaluate(user)) return null to apiError(403, "forbidden")
        val row = interview(id) ?: return null to apiError(404, "interview_not_found")
        if (row.text("status") == "completed") return null to apiError(409, "interview_completed")
        if (row.getValue("revision").jsonPrimitive.long != revision) return null to apiError(409, "revision_conflict")
        return row to null
    }

    private fun patch(user: JsonObject, id: String, request: TeamPerformancePatchRequest): MockResponse {
        val (row, refused) = writable(user, id, request.revision)
        if (row == null) return refused!!
        val guide = teamPerformanceGuideV1.associateBy { it.stepKey }
        request.currentStepKey?.let { require(it in guide) { "unknown_step" } }
        val now = System.currentTimeMillis()
        val answers = row.getValue("answers").jsonArray.map { it.jsonObject }.associateBy { it.text("stepKey") }.toMutableMap()
        request.answers.forEach { answer ->
            val step = requireNotNull(guide[answer.stepKey]) { "unknown_step" }
            if (step.answerKind == "choice") require(answer.choice == null || answer.choice in CHOICES) { "invalid_choice" }
            answers[answer.stepKey] = obj("stepKey" to step.stepKey, "sectionKey" to step.section, "stepOrder" to teamPerformanceGuideV1.indexOf(step),
                "answerKind" to step.answerKind, "text" to answer.text, "choice" to answer.choice, "note" to answer.note,
                "updatedBy" to user.text("username"), "updatedAtMs" to now)
        }
        val updated = row.with("answers" to JsonArray(answers.values.sortedBy { it.int("stepOrder") }), "scorePercent" to score(answers.values),
            "currentStepKey" to (request.currentStepKey ?: row.text("currentStepKey")), "revision" to request.revision + 1,
            "updatedBy" to user.text("username"), "updatedAtMs" to now)
        save(updated)
        return json(obj("ok" to true, "interview" to view(updated, user)))
    }

    // The share of scored statements answered YES.
    private fun score(answers: Collection<JsonObject>): Int? {
        val scored = teamPerformanceGuideV1.filter { it.scored }.mapNotNull { step -> answers.firstOrNull { it.text("stepKey") == step.stepKey }?.text("choice") }
        return if (scored.isEmpty()) null else Math.round(100.0 * scored.count { it == "YES" } / scored.size).toInt()
    }

    private fun complete(user: JsonObject, id: String, request: TeamPerformanceCompleteRequest): MockResponse {
        val (row, refused) = writable(user, id, request.revision)
        if (row == null) return refused!!
        val answers = row.getValue("answers").jsonArray.map { it.jsonObject }
        val missing = teamPerformanceGuideV1.filter { step ->
            step.required && answers.none { it.text("stepKey") == step.stepKey && !it.text(if (step.answerKind == "choice") "choice" else "text").isNullOrBlank() }
        }
        if (missing.isNotEmpty()) return apiError(400, "answers_missing", obj("steps" to JsonArray(missing.map { JsonPrimitive(it.stepKey) })))
        val now = System.currentTimeMillis()
        val updated = row.with("status" to "completed", "completedBy" to user.text("username"), "completedAtMs" to now,
            "revision" to request.revision + 1, "updatedBy" to user.text("username"), "updatedAtMs" to now)
        save(updated)
        return json(obj("ok" to true, "interview" to view(updated, user)))
    }

    private fun conclusionsOf(personId: String, monthKey: String) = db.rows("teamPerformanceConclusions")
        .filter { it.text("personId") == personId && it.text("monthKey") == monthKey }

    private fun compare(user: JsonObject, personId: String, request: TeamPerformanceCompareRequest): MockResponse {
        if (!canEvaluate(user)) return apiError(403, "forbidden")
        val ids = request.interviewIds.distinct()
        require(ids.size in 2..3) { "choose_two_or_three" }
        val rows = ids.map { id -> interview(id)?.takeIf { it.text("personId") == personId } ?: return apiError(404, "interview_not_found") }
        require(rows.map { it.text("monthKey") }.toSet().size == 1) { "one_month_only" }
        val monthKey = rows.first().text("monthKey")!!
        return json(obj("ok" to true, "personId" to personId, "interviews" to JsonArray(rows.map { view(it, user) }),
            "guide" to Json.encodeToJsonElement(teamPerformanceGuideV1),
            "conclusion" to obj("personId" to personId, "monthKey" to monthKey, "items" to JsonArray(conclusionsOf(personId, monthKey))),
            "canCompare" to true))
    }

    // Conclusions are the CEO's own; one per person, month and step, guarded by its revision.
    private fun conclusion(user: JsonObject, request: TeamPerformanceConclusionWriteRequest): MockResponse {
        if (user.text("role") != "ceo") return apiError(403, "ceo_only")
        require(request.text.isNotBlank()) { "text_required" }
        require(teamPerformanceGuideV1.any { it.stepKey == request.stepKey }) { "unknown_step" }
        month(request.monthKey)
        val existing = conclusionsOf(request.personId, request.monthKey).firstOrNull { it.text("stepKey") == request.stepKey }
        if (existing != null && request.revision != null && existing.getValue("revision").jsonPrimitive.long != request.revision) {
            return apiError(409, "revision_conflict")
        }
        val now = System.currentTimeMillis()
        val item = obj("id" to (existing?.text("id") ?: db.nextId("TPC")), "personId" to request.personId, "monthKey" to request.monthKey,
            "stepKey" to request.stepKey, "interviewIds" to JsonArray(request.interviewIds.map(::JsonPrimitive)), "text" to request.text.trim(),
            "revision" to (existing?.getValue("revision")?.jsonPrimitive?.long ?: 0L) + 1, "authorId" to user.text("username"),
            "authorName" to user.text("name"), "updatedBy" to user.text("username"),
            "createdAtMs" to (existing?.getValue("createdAtMs") ?: now), "updatedAtMs" to now)
        db.data["teamPerformanceConclusions"] = JsonArray(db.rows("teamPerformanceConclusions").filterNot { it.text("id") == item.text("id") } + item)
        return json(obj("ok" to true, "conclusion" to item))
    }

    private fun report(user: JsonObject, query: Map<String, String>): MockResponse {
        val board = board(user, query)
        val rows = board.getValue("people").jsonArray.map { it.jsonObject }.map { person ->
            listOf(person.text("name").orEmpty(), person.text("branchName").orEmpty(),
                "${person.getValue("completedCount").jsonPrimitive.int} / ${person.getValue("targetCount").jsonPrimitive.int}",
                person.int("scorePercent")?.let { "$it%" } ?: "")
        }
        val header = listOf("Employee", "Branch", "Interviews", "Score")
        val title = "Team Performance ${board.text("monthKey")}"
        return when (query["format"] ?: "pdf") {
            "pdf" -> file(pdfDocument(listOf(title) + (listOf(header) + rows).map { it.joinToString("   ") }), "application/pdf")
            "xlsx" -> file(xlsxDocument(listOf(listOf(title)) + listOf(header) + rows, "Team Performance"), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            else -> apiError(400, "invalid_format")
        }
    }

    private fun file(bytes: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    private companion object {
        const val TARGET = 4
        val CHOICES = setOf("YES", "NO")
    }
}
