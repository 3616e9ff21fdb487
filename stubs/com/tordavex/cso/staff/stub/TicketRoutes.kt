// Stand-in for the CSO server's ticket area (operations snapshot, tickets, their messages and
// protected attachment files) and its support desk, used by the tests and the start.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.TicketMessageWriteRequest
import com.tordavex.cso.staff.data.TicketPatchRequest
import com.tordavex.cso.staff.data.TicketWriteRequest
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class TicketRoutes(private val db: StubDb) : StubRoutes {
    // The app leaves default fields out of what it sends; the stored ticket spells them all out.
    private val decoder = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override fun handle(call: StubCall): MockResponse? {
        val parts = call.path.removePrefix("/").split('/')
        if (parts.getOrNull(1) !in setOf("operations", "tickets", "support")) return null
        val user = call.user ?: return apiError(401, "unauthorized")
        return when {
            call.method == "GET" && call.path == "/api/operations" -> json(obj("ok" to true, "modules" to JsonObject(ticketModules(db, user))))
            call.method == "POST" && call.path == "/api/support" -> support(call, user)
            call.method == "POST" && call.path == "/api/tickets" -> create(call, user)
            call.method == "GET" && parts.size == 4 && parts[2] == "files" -> download(parts[3])
            call.method == "PATCH" && parts.size == 3 -> edit(parts[2], user) { patch(it, call) }
            call.method == "POST" && parts.size == 4 && parts[3] == "read" -> edit(parts[2], user) { ticket ->
                val readBy = ticket["readBy"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                JsonObject(ticket + ("readBy" to JsonArray((readBy + user.text("username")!!).distinct().map(::JsonPrimitive))))
            }
            // The answer names the new message, whose id the app's uploads go to.
            call.method == "POST" && parts.size == 4 && parts[3] == "messages" -> edit(parts[2], user, { obj("message" to it["messages"]!!.jsonArray.last()) }) { addMessage(it, call, user) }
            call.method == "POST" && parts.size == 6 && parts[3] == "messages" && parts[5] == "attachments" ->
                edit(parts[2], user) { attach(it, parts[4], call) }
            else -> null
        }
    }

    private fun create(call: StubCall, user: JsonObject): MockResponse {
        val request = decoder.decodeFromJsonElement<TicketWriteRequest>(requireNotNull(call.body) { "invalid_json" })
        require(request.id.isNotBlank() && request.title.isNotBlank()) { "title_required" }
        require(request.status in statuses && request.ceoApproved in approvals) { "invalid_status" }
        requirePerson(request.assignee)
        if (db.rows("tickets").any { it.text("id") == request.id }) return apiError(409, "ticket_exists")
        // The sender is whoever is signed in; the ticket's own text opens the thread as the "task"
        // message, which the app attaches the picked files to.
        val now = Instant.now().toString()
        val task = obj("id" to "${request.id}-task", "sender" to user.text("name"), "body" to request.description, "kind" to "task", "createdAt" to now, "attachments" to JsonArray(emptyList()))
        val ticket = decoder.encodeToJsonElement(request).jsonObject + mapOf(
            "sender" to JsonPrimitive(user.text("name")), "createdAt" to JsonPrimitive(now),
            "readBy" to JsonArray(emptyList()), "messages" to JsonArray(listOf(task)),
        )
        db.append("tickets", JsonObject(ticket))
        return json(obj("ok" to true, "ticket" to JsonObject(ticket)))
    }

    private fun patch(ticket: JsonObject, call: StubCall): JsonObject {
        val request = decoder.decodeFromJsonElement<TicketPatchRequest>(requireNotNull(call.body) { "invalid_json" })
        require(request.status == null || request.status in statuses) { "invalid_status" }
        require(request.ceoApproved == null || request.ceoApproved in approvals) { "invalid_approval" }
        request.assignee?.let(::requirePerson)
        val changes = listOfNotNull(
            request.assignee?.let { "assignee" to it }, request.status?.let { "status" to it },
            request.ceoApproved?.let { "ceoApproved" to it }, request.attachment?.let { "attachment" to it },
        ).associate { (key, value) -> key to JsonPrimitive(value) }
        return JsonObject(ticket + changes + ("updatedAt" to JsonPrimitive(Instant.now().toString())))
    }

    private fun addMessage(ticket: JsonObject, call: StubCall, user: JsonObject): JsonObject {
        val request = decoder.decodeFromJsonElement<TicketMessageWriteRequest>(requireNotNull(call.body) { "invalid_json" })
        require(request.body.isNotBlank()) { "body_required" }
        require(request.kind in setOf("reply", "manager")) { "invalid_kind" }
        val messages = ticket["messages"]?.jsonArray.orEmpty()
        // The app's own id is kept unless taken; the reply carries the id the server settled on.
        val id = request.id.takeIf { wanted -> request.id.isNotBlank() && messages.none { it.jsonObject.text("id") == wanted } } ?: db.nextId("M")
        val message = obj("id" to id, "sender" to user.text("name"), "body" to request.body, "kind" to request.kind, "createdAt" to Instant.now().toString(), "attachments" to JsonArray(emptyList()))
        return JsonObject(ticket + ("messages" to JsonArray(messages + message)))
    }

    private fun attach(ticket: JsonObject, messageId: String, call: StubCall): JsonObject {
        val body = requireNotNull(call.body) { "invalid_json" }
        val fileName = body.text("fileName")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("file_name_required")
        val contentType = body.text("contentType")?.takeIf { '/' in it } ?: throw IllegalArgumentException("content_type_required")
        val bytes = runCatching { Base64.getDecoder().decode(body.text("base64").orEmpty()) }.getOrNull()
        require(bytes != null && bytes.isNotEmpty() && bytes.size <= 25 * 1024 * 1024) { "invalid_attachment" }
        val messages = ticket["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
        require(messages.any { it.text("id") == messageId }) { "unknown_message" }
        val fileId = db.nextId("F")
        db.data["ticketFiles"] = JsonObject((db.data["ticketFiles"] as? JsonObject).orEmpty() +
            (fileId to obj("contentType" to contentType, "base64" to Base64.getEncoder().encodeToString(bytes))))
        val kind = when {
            contentType == "application/pdf" -> "pdf"
            contentType.startsWith("image/") -> "image"
            contentType.startsWith("audio/") -> "audio"
            else -> "file"
        }
        val attachment = obj("id" to fileId, "fileName" to fileName, "contentType" to contentType, "kind" to kind, "downloadPath" to "/api/tickets/files/$fileId")
        return JsonObject(ticket + ("messages" to JsonArray(messages.map { message ->
            if (message.text("id") != messageId) message
            else JsonObject(message + ("attachments" to JsonArray(message["attachments"]?.jsonArray.orEmpty() + attachment)))
        })))
    }

    private fun download(fileId: String): MockResponse {
        val file = (db.data["ticketFiles"] as? JsonObject)?.get(fileId) as? JsonObject ?: return apiError(404, "file_not_found")
        return MockResponse().setHeader("Content-Type", file.text("contentType")!!)
            .setBody(Buffer().write(Base64.getDecoder().decode(file.text("base64"))))
    }

    // The stand-in forwards issues nowhere, so it never reports them delivered and hands back the
    // configured WhatsApp link for sending by hand (none when no number is set).
    private fun support(call: StubCall, user: JsonObject): MockResponse {
        val body = requireNotNull(call.body) { "invalid_json" }
        val category = body.text("category")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("category_required")
        val description = body.text("description")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("description_required")
        require(body.text("base64") == null || runCatching { Base64.getDecoder().decode(body.text("base64")) }.isSuccess) { "invalid_attachment" }
        val issueNumber = "SUP-${db.rows("supportIssues").size + 1}"
        db.append("supportIssues", obj("issueNumber" to issueNumber, "username" to user.text("username"), "category" to category,
            "description" to description, "fileName" to body.text("fileName"), "createdAt" to Instant.now().toString()))
        val number = (db.data["support"] as? JsonObject)?.text("whatsappNumber")?.takeIf { it.isNotBlank() }
        val text = URLEncoder.encode("$issueNumber · $category\n$description", "UTF-8").replace("+", "%20")
        return json(obj("ok" to true, "issueNumber" to issueNumber, "delivered" to false, "telegramDelivered" to false,
            "whatsappURL" to number?.let { "https://wa.me/$it?text=$text" }))
    }

    // Replaces one ticket with its edited form; bad input throws before anything is stored. The
    // answer carries the fresh ticket list, which the app merges into its modules.
    private fun edit(
        ticketId: String, user: JsonObject, answer: (JsonObject) -> JsonObject = { obj("ticket" to it) }, change: (JsonObject) -> JsonObject,
    ): MockResponse {
        val tickets = db.rows("tickets")
        val ticket = tickets.firstOrNull { it.text("id") == ticketId } ?: return apiError(404, "ticket_not_found")
        val changed = change(ticket)
        db.data["tickets"] = JsonArray(tickets.map { if (it === ticket) changed else it })
        return json(JsonObject(answer(changed) + mapOf("ok" to JsonPrimitive(true), "modules" to JsonObject(ticketModules(db, user)))))
    }

    private fun requirePerson(name: String) = require(
        (db.data["modules"] as? JsonObject)?.get("people")?.jsonArray.orEmpty().any { it.jsonObject.text("name") == name },
    ) { "unknown_assignee" }

    private companion object {
        val statuses = setOf("SENT", "IN_PROGRESS", "DONE", "REJECTED", "ARCHIVED")
        val approvals = setOf("YES", "NO")
    }
}

// Tickets are for the people who work them: OPS and COMMAND users get them in their session and in
// the operations snapshot.
internal fun ticketModules(db: StubDb, user: JsonObject): Map<String, JsonElement> {
    val nav = user["nav"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    return if ("OPS" in nav || "COMMAND" in nav) mapOf("tickets" to JsonArray(db.rows("tickets"))) else emptyMap()
}
