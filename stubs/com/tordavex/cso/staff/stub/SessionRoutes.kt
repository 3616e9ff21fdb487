// Stand-in for the CSO server's sign-in area (password and NFC login, session, release policy,
// device health, push tokens), used by the tests and the start.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.CsoDeviceHealthReport
import com.tordavex.cso.staff.data.CsoUser
import com.tordavex.cso.staff.data.LoginRequest
import com.tordavex.cso.staff.data.NfcLoginRequest
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse

internal class SessionRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }

    override fun handle(call: StubCall): MockResponse? = when (call.method to call.path) {
        "POST" to "/api/session/login" -> login(call)
        "POST" to "/api/session/nfc" -> nfcLogin(call)
        "GET" to "/api/session" -> call.user?.let { json(sessionBody(db, it)) } ?: apiError(401, "unauthorized")
        "POST" to "/api/session/logout" -> logout(call)
        "GET" to "/api/release-policy" -> json(obj("ok" to true, "clientPolicy" to releasePolicy(db)))
        "POST" to "/api/device-health" -> signedIn(call) { user ->
            val report = decoder.decodeFromJsonElement<CsoDeviceHealthReport>(requireNotNull(call.body) { "invalid_json" })
            db.append("deviceHealth", obj("username" to user.text("username"), "receivedAtMs" to System.currentTimeMillis(), "report" to call.body))
            json(obj("ok" to true, "deviceId" to report.deviceId))
        }
        "POST" to "/api/push-tokens" -> signedIn(call) { user ->
            val token = call.body?.text("token")?.takeIf { it.isNotBlank() } ?: return@signedIn apiError(400, "token_required")
            db.data["pushTokens"] = JsonObject((db.data["pushTokens"] as? JsonObject).orEmpty() + (user.text("username")!! to JsonPrimitive(token)))
            json(obj("ok" to true))
        }
        else -> null
    }

    private fun login(call: StubCall): MockResponse {
        val request = decoder.decodeFromJsonElement<LoginRequest>(requireNotNull(call.body) { "invalid_json" })
        val user = db.user(request.username)
        return when {
            user == null || user.text("password") != request.password -> refuse(request.username, "password", 401, "invalid_credentials")
            user.isBlocked() -> refuse(request.username, "password", 403, "account_blocked")
            else -> signIn(user)
        }
    }

    private fun nfcLogin(call: StubCall): MockResponse {
        val request = decoder.decodeFromJsonElement<NfcLoginRequest>(requireNotNull(call.body) { "invalid_json" })
        val user = db.users().firstOrNull { (it["nfc"] as? JsonObject)?.text("serial").equals(request.tagSerial.trim(), ignoreCase = true) }
        return when {
            user == null -> refuse(request.tagSerial, "nfc", 401, "nfc_login_not_registered")
            (user["nfc"] as JsonObject).text("key") != request.tagKey -> refuse(user.text("username")!!, "nfc", 401, "nfc_login_key_invalid")
            user.isBlocked() -> refuse(user.text("username")!!, "nfc", 403, "account_blocked")
            else -> signIn(user)
        }
    }

    private fun logout(call: StubCall): MockResponse {
        sessionToken(call.request)?.let(db.sessions::remove)
        return json(obj("ok" to true)).addHeader("Set-Cookie", "$SESSION_COOKIE=; Path=/; Max-Age=0; HttpOnly")
    }

    private fun signIn(user: JsonObject): MockResponse {
        val token = UUID.randomUUID().toString()
        db.sessions[token] = user.text("username")!!
        return json(sessionBody(db, user)).addHeader("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; Max-Age=2592000; HttpOnly")
    }

    // Failed sign-ins are kept for the security audit list; the refusal carries the release policy
    // so an outdated app learns it must update even before it can sign in.
    private fun refuse(identity: String, method: String, status: Int, code: String): MockResponse {
        db.append("loginAttempts", obj("id" to db.nextId("LA"), "identity" to identity, "method" to method, "reason" to code, "atMs" to System.currentTimeMillis()))
        return apiError(status, code, obj("clientPolicy" to releasePolicy(db)))
    }

    private fun signedIn(call: StubCall, block: (JsonObject) -> MockResponse): MockResponse =
        call.user?.let(block) ?: apiError(401, "unauthorized")

    private fun JsonObject.isBlocked() = (this["blocked"] as? JsonPrimitive)?.booleanOrNull == true
}

private val userFields = CsoUser.serializer().descriptor.let { d -> (0 until d.elementsCount).map(d::getElementName).toSet() }

// The session holds the user's public fields and only the modules their nav grants; "people" is
// the staff directory every signed-in user sees.
private fun releasePolicy(db: StubDb) = db.data["releasePolicy"] ?: JsonObject(emptyMap())

internal fun sessionBody(db: StubDb, user: JsonObject): JsonObject {
    val nav = user["nav"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
    val modules = (db.data["modules"] as? JsonObject).orEmpty().filterKeys { it == "people" || it.uppercase() in nav }
    return obj(
        "ok" to true,
        "user" to JsonObject(user.filterKeys { it in userFields }),
        "modules" to JsonObject(modules + ticketModules(db, user)),
        "clientPolicy" to releasePolicy(db),
    )
}
