// Stand-in for the CSO server's people area (HR records, login accounts and documents, organization
// values, performance periods with feedback audio, CEO operation evaluations), used by the tests
// and the start. HR login accounts are rows of "users", so SessionRoutes signs them in.
package com.tordavex.cso.staff.stub

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse

internal class PeopleRoutes(private val db: StubDb) : StubRoutes {
    override fun handle(call: StubCall): MockResponse? {
        val parts = call.path.trim('/').split('/')
        if (parts.getOrNull(0) != "api") return null
        return when {
            call.path == "/api/hr" && call.method == "GET" -> allowed(call, "HR", edit = false) { json(hrModules()) }
            parts.getOrNull(1) == "hr" && parts.getOrNull(2) == "employees" -> allowed(call, "HR", edit = true) { hr(call, parts.getOrNull(3), parts.getOrNull(4)) }
            call.path == "/api/organization/values" && call.method == "POST" -> allowed(call, "ORG", edit = true) { organization(call) }
            parts.getOrNull(1) == "performance" -> call.user?.let { performance(call, it, parts.drop(2)) } ?: apiError(401, "unauthorized")
            call.path == "/api/operation-evaluations" -> call.user?.let { operationEvaluations(call, it) } ?: apiError(401, "unauthorized")
            else -> null
        }
    }

    private fun allowed(call: StubCall, module: String, edit: Boolean, block: () -> MockResponse): MockResponse {
        val user = call.user ?: return apiError(401, "unauthorized")
        return if (module in user.list(if (edit) "editNav" else "nav")) block() else apiError(403, "forbidden")
    }

    // ---- HR ----

    private fun hr(call: StubCall, id: String?, action: String?): MockResponse {
        val body = call.body
        if (id == null) return if (call.method == "POST") upsert(requireNotNull(body) { "invalid_json" }) else apiError(404, "not_found")
        val employee = employee(id) ?: return apiError(404, "employee_not_found")
        return when (call.method to action) {
            "PATCH" to null -> {
                val fields = requireNotNull(body?.get("fields") as? JsonObject) { "fields_required" }
                // Identity keys live on the record itself; the rest are HR fields.
                val (top, extra) = fields.entries.partition { it.key in setOf("fullName", "title", "phone", "email", "parentId") }
                saveEmployee(JsonObject(employee + top.associate { it.toPair() } + ("fields" to JsonObject(employee.obj("fields") + extra.associate { it.toPair() }))))
                ok()
            }
            "POST" to "access" -> {
                val blocked = requireNotNull(body?.get("blocked")?.jsonPrimitive?.booleanOrNull) { "blocked_required" }
                setBlocked(employee, blocked)
                ok()
            }
            "POST" to "account" -> account(employee, body?.text("username").orEmpty().trim(), body?.text("password").orEmpty())
            "POST" to "documents" -> document(employee, requireNotNull(body) { "invalid_json" })
            "POST" to "archive" -> {
                setBlocked(employee, true)
                saveEmployee(JsonObject(employee(id)!! + ("archived" to JsonPrimitive(true))))
                ok()
            }
            "DELETE" to null -> delete(call, employee, requireNotNull(body) { "invalid_json" })
            else -> apiError(404, "not_found")
        }
    }

    private fun upsert(body: JsonObject): MockResponse {
        val input = requireNotNull(body["employee"] as? JsonObject) { "employee_required" }
        val account = body["account"] as? JsonObject
        require(!input.text("fullName").isNullOrBlank()) { "full_name_required" }
        val existing = input.text("id")?.let { employee(it) ?: return apiError(404, "employee_not_found") }
        val username = account?.text("username")?.trim().orEmpty()
        if (account != null) {
            require(username.isNotEmpty() && !account.text("password").isNullOrEmpty()) { "username_and_password_required" }
            if (db.user(username) != null) return apiError(409, "username_taken")
        }
        val id = existing?.text("id") ?: db.nextId("P")
        saveEmployee(JsonObject(existing.orEmpty() + input + ("id" to JsonPrimitive(id)) + ("archived" to JsonPrimitive(false))))
        if (account != null) {
            val name = input.text("fullName")!!
            db.append("users", obj(
                "username" to username, "name" to name, "initials" to name.split(' ').filter { it.isNotBlank() }.joinToString("") { it.take(1) }.uppercase(),
                "title" to input.text("title").orEmpty(), "role" to "staff", "level" to 1, "scope" to "self", "defaultModule" to "NFC",
                "nav" to JsonArray(listOf("NFC", "MY_PERFORMANCE", "HELP").map(::JsonPrimitive)), "editNav" to JsonArray(emptyList()),
                "personId" to id, "password" to account.text("password"), "blocked" to ((input["blocked"] as? JsonPrimitive)?.booleanOrNull == true),
            ))
        }
        return json(JsonObject(hrModules() + ("id" to JsonPrimitive(id))))
    }

    // A blank password keeps the current one; a new account needs one.
    private fun account(employee: JsonObject, username: String, password: String): MockResponse {
        require(username.isNotEmpty()) { "username_required" }
        val id = employee.text("id")!!
        val current = db.users().firstOrNull { it.text("personId") == id }
        db.user(username)?.let { if (it !== current) return apiError(409, "username_taken") }
        if (current == null) {
            require(password.isNotEmpty()) { "password_required" }
            db.append("users", obj("username" to username, "name" to employee.text("fullName"), "title" to employee.text("title"), "role" to "staff",
                "nav" to JsonArray(listOf("NFC", "MY_PERFORMANCE", "HELP").map(::JsonPrimitive)), "personId" to id, "password" to password,
                "blocked" to (employee["blocked"]?.jsonPrimitive?.booleanOrNull == true)))
        } else {
            endSessions(current.text("username")!!)
            replaceUser(current, JsonObject(current + ("username" to JsonPrimitive(username)) + if (password.isEmpty()) emptyMap() else mapOf("password" to JsonPrimitive(password))))
        }
        return ok()
    }

    private fun document(employee: JsonObject, body: JsonObject): MockResponse {
        val mimeType = body.text("mimeType").orEmpty()
        require(mimeType in setOf("image/jpeg", "image/png", "application/pdf")) { "unsupported_document_type" }
        val dataUrl = body.text("dataUrl").orEmpty()
        require(dataUrl.startsWith("data:$mimeType;base64,")) { "invalid_data_url" }
        val bytes = Base64.getDecoder().decode(dataUrl.substringAfter(','))
        require(bytes.isNotEmpty() && bytes.size <= 12 * 1024 * 1024) { "invalid_document_size" }
        db.append("hrDocuments", obj("id" to db.nextId("DOC"), "personId" to employee.text("id"), "category" to body.text("category").orEmpty().ifBlank { "EX" },
            "fileName" to body.text("fileName").orEmpty().ifBlank { "document" }, "mimeType" to mimeType, "size" to bytes.size, "base64" to dataUrl.substringAfter(',')))
        return ok()
    }

    // Only the CEO deletes, confirmed by the CEO's password or by the employee's own chip.
    private fun delete(call: StubCall, employee: JsonObject, body: JsonObject): MockResponse {
        if (call.user?.text("role") != "ceo") return apiError(403, "ceo_only")
        val id = employee.text("id")!!
        val account = db.users().firstOrNull { it.text("personId") == id }
        val password = body.text("password")
        if (password != null) {
            if (password != call.user.text("password")) return apiError(403, "invalid_ceo_password")
        } else {
            val chip = account?.get("nfc") as? JsonObject
            val serial = body.text("tagSerial").orEmpty().trim()
            if (chip == null || !chip.text("serial").equals(serial, ignoreCase = true) || chip.text("key") != body.text("tagKey")) return apiError(403, "nfc_tag_mismatch")
        }
        db.data["hrEmployees"] = JsonArray(db.rows("hrEmployees").filter { it.text("id") != id })
        db.data["hrDocuments"] = JsonArray(db.rows("hrDocuments").filter { it.text("personId") != id })
        if (account != null) {
            endSessions(account.text("username")!!)
            db.data["users"] = JsonArray(db.users().filter { it !== account })
        }
        return ok()
    }

    // Blocking signs the person out at once.
    private fun setBlocked(employee: JsonObject, blocked: Boolean) {
        val id = employee.text("id")!!
        saveEmployee(JsonObject(employee + ("blocked" to JsonPrimitive(blocked))))
        db.users().firstOrNull { it.text("personId") == id }?.let { user ->
            replaceUser(user, JsonObject(user + ("blocked" to JsonPrimitive(blocked))))
            if (blocked) endSessions(user.text("username")!!)
        }
    }

    private fun hrModules(): JsonObject {
        val employees = db.rows("hrEmployees").map { employee ->
            val id = employee.text("id")
            val documents = db.rows("hrDocuments").filter { it.text("personId") == id }.map { JsonObject(it - "base64") }
            JsonObject(employee + ("username" to JsonPrimitive(db.users().firstOrNull { it.text("personId") == id }?.text("username"))) + ("documents" to JsonArray(documents)))
        }
        return obj("ok" to true, "modules" to obj("hr" to obj("employees" to JsonArray(employees))))
    }

    private fun employee(id: String) = db.rows("hrEmployees").firstOrNull { it.text("id") == id }
    private fun saveEmployee(row: JsonObject) {
        val rows = db.rows("hrEmployees")
        db.data["hrEmployees"] = JsonArray(if (rows.any { it.text("id") == row.text("id") }) rows.map { if (it.text("id") == row.text("id")) row else it } else rows + row)
    }
    private fun replaceUser(old: JsonObject, new: JsonObject) { db.data["users"] = JsonArray(db.users().map { if (it === old) new else it }) }
    private fun endSessions(username: String) { db.sessions.values.removeAll { it.equals(username, ignoreCase = true) } }

    // ---- Organization ----

    private fun organization(call: StubCall): MockResponse {
        val body = requireNotNull(call.body) { "invalid_json" }
        val mission = body.text("mission").orEmpty()
        val vision = body.text("vision").orEmpty()
        require(mission.isNotBlank() && vision.isNotBlank()) { "mission_and_vision_required" }
        val values = obj("mission" to mission, "vision" to vision, "principles" to (body["principles"] as? JsonArray ?: JsonArray(emptyList())))
        db.data["modules"] = JsonObject((db.data["modules"] as? JsonObject).orEmpty() + ("org" to values))
        return json(obj("ok" to true, "modules" to obj("org" to values)))
    }

    // ---- Performance ----

    private fun performance(call: StubCall, user: JsonObject, rest: List<String>): MockResponse? {
        if (call.method == "GET" && rest.isEmpty()) return json(performanceModules(user, period(call.query["periodKey"])))
        if (call.method != "POST") return null
        if ("PERFORMANCE" !in user.list("editNav")) return apiError(403, "forbidden")
        val body = requireNotNull(call.body) { "invalid_json" }
        return when (rest.joinToString("/")) {
            "evaluations", "quality" -> {
                val items = requireNotNull(body["items"] as? JsonArray) { "items_required" }.map { it as JsonObject }
                val labels = db.data[if (rest[0] == "quality") "qualityLabels" else "performanceCriteria"]!!.jsonArray.map { it.jsonPrimitive.content }
                val rowsKey = if (rest[0] == "quality") "qualityItems" else "evaluations"
                items.forEach { item ->
                    val personId = item.text("personId").orEmpty()
                    val periodKey = period(item.text("periodKey") ?: item.text("monthKey"))
                    require(employee(personId) != null) { "employee_not_found" }
                    require(item.text("label") in labels) { "unknown_label" }
                    val others = db.rows(rowsKey).filterNot { it.text("personId") == personId && it.text("periodKey") == periodKey && it.text("label") == item.text("label") }
                    db.data[rowsKey] = JsonArray(others + obj("personId" to personId, "periodKey" to periodKey, "label" to item.text("label"),
                        "value" to item.text("value").orEmpty(), "note" to item.text("note").orEmpty(), "enteredBy" to user.text("username")))
                }
                ok()
            }
            "evaluation-sessions" -> {
                val date = body.text("evaluationDate").orEmpty()
                require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) { "invalid_evaluation_date" }
                require(employee(body.text("personId").orEmpty()) != null) { "employee_not_found" }
                require(db.user(body.text("evaluatorId").orEmpty())?.let { "PERFORMANCE" in it.list("editNav") } == true) { "invalid_evaluator" }
                val id = body.text("id") ?: db.nextId("ES")
                db.data["evaluationSessions"] = JsonArray(db.rows("evaluationSessions").filter { it.text("id") != id } +
                    JsonObject(body + obj("id" to id, "periodKey" to date.take(7), "savedAtMs" to System.currentTimeMillis(), "enteredBy" to user.text("username"))))
                json(performanceModules(user, date.take(7)))
            }
            "feedback-sessions" -> {
                require(employee(body.text("personId").orEmpty()) != null) { "employee_not_found" }
                require(!body.text("id").isNullOrBlank() && !body.text("title").isNullOrBlank()) { "id_and_title_required" }
                val previous = db.rows("feedbackSessions").firstOrNull { it.text("id") == body.text("id") }
                db.data["feedbackSessions"] = JsonArray(db.rows("feedbackSessions").filter { it !== previous } +
                    JsonObject(previous.orEmpty() + body + obj("periodKey" to period(body.text("periodKey")), "enteredBy" to user.text("username"))))
                ok()
            }
            else -> if (rest.size == 3 && rest[0] == "feedback-sessions" && rest[2] == "audio") feedbackAudio(rest[1], body) else null
        }
    }

    private fun feedbackAudio(sessionId: String, body: JsonObject): MockResponse {
        val session = db.rows("feedbackSessions").firstOrNull { it.text("id") == sessionId } ?: return apiError(404, "session_not_found")
        require(body.text("contentType").orEmpty().startsWith("audio/")) { "unsupported_audio_type" }
        val bytes = Base64.getDecoder().decode(body.text("base64").orEmpty())
        require(bytes.isNotEmpty()) { "audio_required" }
        db.append("feedbackAudio", obj("sessionId" to sessionId, "contentType" to body.text("contentType"), "base64" to body.text("base64")))
        db.data["feedbackSessions"] = JsonArray(db.rows("feedbackSessions").map {
            if (it === session) JsonObject(it + obj("audio" to body.text("fileName"), "audioBytes" to bytes.size)) else it
        })
        return ok()
    }

    // Performance editors see everyone; anyone else sees only their own record.
    private fun performanceModules(user: JsonObject, periodKey: String): JsonObject {
        val everyone = "PERFORMANCE" in user.list("nav")
        fun of(key: String, id: String?) = db.rows(key).filter { it.text("personId") == id && it.text("periodKey") == periodKey }
        val people = db.rows("hrEmployees").filter { it["archived"]?.jsonPrimitive?.booleanOrNull != true && (everyone || it.text("id") == user.text("personId")) }.map { p ->
            val id = p.text("id")
            obj("id" to id, "name" to p.text("fullName"), "title" to p.text("title"),
                "evaluations" to JsonObject(of("evaluations", id).associate { it.text("label")!! to JsonPrimitive(it.text("value")) }),
                "quality" to JsonArray(of("qualityItems", id)),
                "evaluationSessions" to JsonArray(of("evaluationSessions", id)),
                "feedbackSessions" to JsonArray(of("feedbackSessions", id)))
        }
        return obj("ok" to true, "modules" to obj("performance" to obj("periodKey" to periodKey, "criteria" to db.data["performanceCriteria"],
            "qualityLabels" to db.data["qualityLabels"], "people" to JsonArray(people))))
    }

    private fun period(value: String?): String = value.orEmpty().also { require(Regex("\\d{4}-\\d{2}").matches(it)) { "invalid_period" } }

    // ---- Operation evaluation (the CEO's private monthly review of the managers) ----

    private fun operationEvaluations(call: StubCall, user: JsonObject): MockResponse? {
        if (user.text("role") != "ceo") return apiError(403, "ceo_only")
        val managers = db.users().filter { it.text("role") == "manager" }.mapNotNull { it.text("personId") }.toSet()
        return when (call.method) {
            "GET" -> {
                val periodKey = period(call.query["periodKey"])
                val people = db.rows("hrEmployees").filter { it.text("id") in managers }.map { obj("id" to it.text("id"), "name" to it.text("fullName"), "title" to it.text("title")) }
                json(obj("ok" to true, "modules" to obj("operation_evaluation" to obj("periodKey" to periodKey, "people" to JsonArray(people),
                    "evaluations" to JsonArray(db.rows("operationEvaluations").filter { it.text("periodKey") == periodKey })))))
            }
            "POST" -> {
                val body = requireNotNull(call.body) { "invalid_json" }
                val personId = body.text("personId").orEmpty()
                val date = body.text("evaluationDate").orEmpty()
                require(personId in managers) { "not_evaluated_person" }
                require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(date)) { "invalid_evaluation_date" }
                val fields = requireNotNull(body["fields"] as? JsonObject) { "fields_required" }
                require(OPERATION_TOPICS.all { !fields.text(it).isNullOrBlank() }) { "incomplete_evaluation" }
                // One evaluation per manager and month: a second save replaces the first.
                val previous = db.rows("operationEvaluations").firstOrNull { it.text("personId") == personId && it.text("periodKey") == date.take(7) }
                val now = System.currentTimeMillis()
                db.data["operationEvaluations"] = JsonArray(db.rows("operationEvaluations").filter { it !== previous } + obj(
                    "id" to (previous?.text("id") ?: db.nextId("OE")), "personId" to personId, "evaluationDate" to date, "periodKey" to date.take(7), "fields" to fields,
                    "enteredBy" to (previous?.text("enteredBy") ?: user.text("username")), "savedAtMs" to (previous?.get("savedAtMs") ?: now),
                    "updatedBy" to user.text("username"), "updatedAtMs" to now))
                ok()
            }
            else -> null
        }
    }

    private fun ok() = json(obj("ok" to true))
    private fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
    private fun JsonObject.obj(key: String): Map<String, JsonElement> = (this[key] as? JsonObject).orEmpty()

    private companion object {
        val OPERATION_TOPICS = listOf("CONSISTENCY", "CREATIVITY", "PROBLEM_SOLVING", "LEADERSHIP", "OWNERSHIP", "ACHIEVEMENTS")
    }
}
