// Stand-in for the CSO server, used by the tests and the start: a small in-process HTTP/JSON server
// on 127.0.0.1 that keeps real in-memory state seeded from stubs/seed.json.
package com.tordavex.cso.staff.stub

import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CsoStubServer {
    val db = StubDb(Json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject)
    private val server = MockWebServer()
    private val routes: List<StubRoutes> = listOf(
        SessionRoutes(db),
        RosterRoutes(db),
        PeopleRoutes(db),
        PayrollRoutes(db),
        LearningRoutes(db),
        BusinessRoutes(db),
        AttendanceRoutes(db),
        TicketRoutes(db),
        TeamPerformanceRoutes(db),
        ChatRoutes(db),
    )

    // A chosen port lets a test bring the server back where the app expects it after an outage.
    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(db) {
                // Bad input surfaces as IllegalArgumentException (decoding errors included), so a
                // route can require() its input and the caller sees a 400.
                try {
                    val call = StubCall.of(request, db)
                    routes.firstNotNullOfOrNull { it.handle(call) } ?: apiError(404, "not_found")
                } catch (error: IllegalArgumentException) {
                    apiError(400, error.message ?: "bad_request")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${server.port}/"
    }

    // A WebSocket route's listener must answer onClosing with close(); a socket left half-closed
    // keeps shutdown() waiting until it gives up with an IOException.
    fun shutdown() = server.shutdown()
}

class StubDb(seed: JsonObject) {
    val data: MutableMap<String, JsonElement> = seed.toMutableMap()
    val sessions = mutableMapOf<String, String>()
    private val ids = AtomicLong(System.currentTimeMillis())

    fun rows(key: String): List<JsonObject> = (data[key] as? JsonArray)?.map { it.jsonObject }.orEmpty()
    fun append(key: String, row: JsonObject) { data[key] = JsonArray(rows(key) + row) }
    fun users(): List<JsonObject> = rows("users")
    fun user(username: String): JsonObject? = users().firstOrNull { it.text("username").equals(username.trim(), ignoreCase = true) }
    fun nextId(prefix: String) = "$prefix-${ids.incrementAndGet()}"
}

class StubCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject?,
    val bytes: ByteArray,
    val user: JsonObject?,
    val request: RecordedRequest,
) {
    companion object {
        fun of(request: RecordedRequest, db: StubDb): StubCall {
            val url = requireNotNull(request.requestUrl) { "bad_request" }
            val bytes = request.body.clone().readByteArray()
            val token = sessionToken(request)
            return StubCall(
                method = request.method.orEmpty(),
                path = url.encodedPath,
                query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() },
                // Non-JSON bodies stay readable through bytes; routes that need JSON refuse a null.
                body = runCatching { Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull(),
                bytes = bytes,
                user = token?.let { db.sessions[it] }?.let(db::user),
                request = request,
            )
        }
    }
}

fun interface StubRoutes {
    fun handle(call: StubCall): MockResponse?
}

const val SESSION_COOKIE = "cso_session"

fun sessionToken(request: RecordedRequest): String? = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
    .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')

fun json(body: JsonElement, status: Int = 200): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

fun apiError(status: Int, code: String, extra: JsonObject? = null): MockResponse =
    json(JsonObject(mapOf("error" to JsonPrimitive(code), "message" to JsonPrimitive(code)) + extra.orEmpty()), status)

fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

// Response rows are built from plain values; anything else is sent as its text.
fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (key, value) ->
    key to when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
})
