// Stand-in for the CSO server's two team chats (TriChat and Operation chat): message history, text
// and attachment posts, attachment download and delete, and the live WebSocket. Used by the tests
// and the start. It does not translate: a new message keeps blank translations and the app shows
// the original text.
package com.tordavex.cso.staff.stub

import java.util.Base64
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class ChatRoutes(private val db: StubDb) : StubRoutes {
    // Each channel keeps its history under its own seed key, so the two chats never mix.
    private val channels = mapOf("/api/trichat" to "trichatMessages", "/api/operation-chat" to "operationChatMessages")
    private val sockets = channels.keys.associateWith { CopyOnWriteArraySet<WebSocket>() }

    override fun handle(call: StubCall): MockResponse? {
        val prefix = channels.keys.firstOrNull { call.path.startsWith("$it/") } ?: return null
        val user = call.user ?: return apiError(401, "unauthorized")
        val key = channels.getValue(prefix)
        val rest = call.path.removePrefix(prefix)
        return when {
            call.method == "GET" && rest == "/messages" -> json(obj("ok" to true, "room" to prefix.substringAfterLast('/'), "messages" to JsonArray(db.rows(key))))
            call.method == "POST" && rest == "/messages" -> post(prefix, key, user, call.body, attachment = false)
            call.method == "POST" && rest == "/attachments" -> post(prefix, key, user, call.body, attachment = true)
            call.method == "GET" && rest == "/live" -> MockResponse().withWebSocketUpgrade(listener(prefix))
            rest.startsWith("/attachments/") -> attachment(prefix, key, user, call.method, rest.removePrefix("/attachments/"))
            else -> null
        }
    }

    private fun post(prefix: String, key: String, user: JsonObject, body: JsonObject?, attachment: Boolean): MockResponse {
        requireNotNull(body) { "invalid_json" }
        val text = body.text("message")?.trim().orEmpty()
        val clientMessageId = body.text("clientMessageId")?.takeIf { it.isNotBlank() } ?: return apiError(400, "client_message_id_required")
        if (text.isEmpty()) return apiError(400, "message_required")
        // A resend carrying a client id already stored is answered with the stored message.
        db.rows(key).firstOrNull { it.text("clientMessageId") == clientMessageId }?.let { return json(obj("ok" to true, "message" to it)) }
        val id = db.nextId("M")
        val now = System.currentTimeMillis()
        val files = if (!attachment) emptyList() else {
            val bytes = runCatching { Base64.getDecoder().decode(body.text("base64").orEmpty()) }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: return apiError(400, "attachment_required")
            if (bytes.size > MAX_ATTACHMENT_BYTES) return apiError(413, "attachment_too_large")
            val fileName = body.text("fileName")?.takeIf { it.isNotBlank() } ?: return apiError(400, "file_name_required")
            val contentType = body.text("contentType")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
            val attachmentId = db.nextId("A")
            db.data["chatFiles"] = JsonObject((db.data["chatFiles"] as? JsonObject).orEmpty() + (attachmentId to obj("base64" to Base64.getEncoder().encodeToString(bytes))))
            listOf(obj(
                "id" to attachmentId, "messageId" to id, "kind" to kindOf(contentType), "fileName" to fileName, "contentType" to contentType,
                "sizeBytes" to bytes.size, "uploadedAtMs" to now, "downloadPath" to "$prefix/attachments/$attachmentId",
            ))
        }
        val message = obj(
            "id" to id, "roomId" to prefix.substringAfterLast('/'), "senderId" to user.text("username"), "senderName" to user.text("name"),
            "senderRole" to user.text("role"), "originalText" to text, "originalLanguage" to "", "translatedEn" to "", "translatedRu" to "",
            "translatedAr" to "", "translationStatus" to "pending", "createdAtMs" to now, "clientMessageId" to clientMessageId,
            "important" to (body["markImportant"]?.jsonPrimitive?.booleanOrNull == true), "attachments" to JsonArray(files),
        )
        db.append(key, message)
        notify(prefix)
        return json(obj("ok" to true, "message" to message))
    }

    // Download serves the stored bytes; only the member who posted an attachment may delete it.
    private fun attachment(prefix: String, key: String, user: JsonObject, method: String, id: String): MockResponse? {
        val messages = db.rows(key)
        val owner = messages.firstOrNull { m -> m["attachments"]!!.jsonArray.any { it.jsonObject.text("id") == id } } ?: return apiError(404, "attachment_not_found")
        val row = owner["attachments"]!!.jsonArray.map { it.jsonObject }.first { it.text("id") == id }
        return when (method) {
            "GET" -> MockResponse().setHeader("Content-Type", row.text("contentType")!!)
                .setBody(Buffer().write(Base64.getDecoder().decode((db.data["chatFiles"] as JsonObject)[id]!!.jsonObject.text("base64"))))
            "DELETE" -> {
                if (owner.text("senderId") != user.text("username")) return apiError(403, "not_attachment_owner")
                val kept = JsonArray(owner["attachments"]!!.jsonArray.filter { it.jsonObject.text("id") != id })
                db.data[key] = JsonArray(messages.map { if (it === owner) JsonObject(it + ("attachments" to kept)) else it })
                db.data["chatFiles"] = JsonObject((db.data["chatFiles"] as JsonObject) - id)
                notify(prefix)
                json(obj("ok" to true))
            }
            else -> null
        }
    }

    // Each event only says that the channel changed; clients re-read the history.
    private fun notify(prefix: String) = sockets.getValue(prefix).forEach { it.send(obj("type" to "changed", "room" to prefix.substringAfterLast('/')).toString()) }

    private fun listener(prefix: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets.getValue(prefix).add(webSocket) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.getValue(prefix).remove(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.getValue(prefix).remove(webSocket) }
    }

    private fun kindOf(contentType: String) = when {
        contentType.startsWith("image/") -> "image"
        contentType.startsWith("audio/") -> "audio"
        contentType == "application/pdf" -> "pdf"
        else -> "file"
    }

    private companion object {
        const val MAX_ATTACHMENT_BYTES = 25 * 1024 * 1024
    }
}
