package com.tordavex.cso.staff.data

import com.tordavex.cso.staff.R

import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The CSO server's HTTP/JSON client. The session lives in the cookie jar, so logging out only has
 * to clear it. Every failure with a response becomes a CsoApiException carrying the server's code.
 */
open class CsoApi(private val cookieJar: ClearableCookieJar = MemoryCookieJar()) {
    private val client = OkHttpClient.Builder().cookieJar(cookieJar).build()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var selectedBaseUrl: HttpUrl? = null
    private val baseUrl: HttpUrl get() = selectedBaseUrl ?: resolveBaseUrl().also { selectedBaseUrl = it }

    // One server serves every username on this build, so the username picks nothing; selecting
    // re-reads the setting, which a run or test may have pointed elsewhere since the last call.
    fun selectEnvironmentForUsername(username: String) {
        selectedBaseUrl = resolveBaseUrl()
    }

    private fun resolveBaseUrl(): HttpUrl =
        (System.getProperty("cso.baseUrl")?.takeIf { it.isNotBlank() }
            ?: CsoRuntime.applicationContext()?.getString(R.string.cso_base_url)
            ?: "http://127.0.0.1:8787/").toHttpUrl()

    suspend fun login(username: String, password: String): SessionResponse = post("/api/session/login", LoginRequest(username, password))
    suspend fun nfcLogin(tagSerial: String, tagKey: String): SessionResponse = post("/api/session/nfc", NfcLoginRequest(tagSerial, tagKey))
    suspend fun me(): SessionResponse = get("/api/session")

    // Called without a guard when signing out, and the local sign-out must happen even offline.
    suspend fun logout() {
        runCatching { post<JsonObject, JsonObject>("/api/session/logout", jo()) }
        cookieJar.clear()
    }

    suspend fun androidReleasePolicy(): CsoReleasePolicyResponse = get("/api/release-policy", "platform" to "android")
    suspend fun reportDeviceHealth(report: CsoDeviceHealthReport): JsonObject = post("/api/device-health", report)
    suspend fun registerPushToken(token: String): JsonObject = post("/api/push-tokens", jo("token" to token, "platform" to "android"))

    suspend fun liveAttendance(): JsonObject = get("/api/attendance/live")
    suspend fun attendanceMonth(monthKey: String): JsonObject = get("/api/attendance/month", "monthKey" to monthKey)
    suspend fun saveAttendanceDay(request: AttendanceDayWriteRequest): JsonObject = post("/api/attendance/day", request)
    suspend fun attendanceCorrections(): JsonObject = get("/api/attendance/corrections")
    suspend fun createAttendanceCorrection(request: AttendanceCorrectionWriteRequest): JsonObject = post("/api/attendance/corrections", request)
    suspend fun saveAttendanceTimelineCorrection(request: AttendanceTimelineCorrectionWriteRequest): JsonObject = post("/api/attendance/timeline-corrections", request)
    suspend fun managerAssistedCheckIn(request: ManagerAssistedCheckInRequest): JsonObject = post("/api/attendance/manager-check-in", request)
    suspend fun dynamicWorkQr(): JsonObject = get("/api/attendance/qr")

    // Scans flushed in sync mode are the ones that waited in the offline outbox.
    suspend fun workScan(
        action: String?, scanMethod: String, tagSerialText: String, clientScanId: String,
        occurredAtMs: Long, confirmedImmediateAction: Boolean, syncMode: Boolean,
    ): JsonObject = post("/api/attendance/scan", WorkScanRequest(action, scanMethod, tagSerialText, occurredAtMs, clientScanId, confirmedImmediateAction, offlineQueued = syncMode))

    suspend fun rosterSnapshot(scope: String?): JsonObject = get("/api/roster", "scope" to scope)
    suspend fun saveRosterItems(items: List<RosterWriteRequest>): JsonObject = post("/api/roster", RosterBatchWriteRequest(items))
    suspend fun shiftsSnapshot(): JsonObject = get("/api/shifts")
    suspend fun saveShift(request: ShiftWriteRequest): JsonObject = post("/api/shifts", request)
    suspend fun finesMonth(monthKey: String): JsonObject = get("/api/fines", "monthKey" to monthKey)

    suspend fun operationsSnapshot(): JsonObject = get("/api/operations")
    suspend fun createTicket(request: TicketWriteRequest): JsonObject = post("/api/tickets", request)
    suspend fun patchTicket(ticketId: String, request: TicketPatchRequest): JsonObject = patch("/api/tickets/$ticketId", request)
    suspend fun updateTicket(ticketId: String, status: String, assignee: String?, approval: String?, attachment: String?): JsonObject =
        patchTicket(ticketId, TicketPatchRequest(assignee, status, approval, attachment))
    suspend fun markTicketRead(ticketId: String): JsonObject = post("/api/tickets/$ticketId/read", jo())
    suspend fun createTicketMessage(ticketId: String, request: TicketMessageWriteRequest): JsonObject = post("/api/tickets/$ticketId/messages", request)
    suspend fun uploadTicketMessageAttachment(taskId: String, messageId: String, filename: String, contentType: String, base64Content: ByteArray): JsonObject =
        post("/api/tickets/$taskId/messages/$messageId/attachments", jo("fileName" to filename, "contentType" to contentType, "base64" to base64Content))

    suspend fun triChatMessages(prefix: String): TriChatReadResponse = get("$prefix/messages")
    suspend fun sendTriChatMessage(request: AlertSendRequest, prefix: String): JsonObject = post("$prefix/messages", request)
    suspend fun sendTriChatMessage(request: TriChatMessageRequest, prefix: String = "/api/trichat"): JsonObject = post("$prefix/messages", request)
    suspend fun sendTriChatAttachment(
        clientMessageId: String, text: String, fileName: String, contentType: String, bytes: ByteArray, prefix: String, operationChat: Boolean,
    ): JsonObject = post("$prefix/attachments", jo(
        "clientMessageId" to clientMessageId, "message" to text, "fileName" to fileName,
        "contentType" to contentType, "base64" to bytes, "operationChat" to operationChat,
    ))

    // The attachment's own download path is also where it is deleted.
    suspend fun deleteTriChatAttachment(downloadPath: String): JsonObject = delete(downloadPath)

    // Each live event only says "something changed"; the listener re-reads the messages.
    fun openTriChatLive(prefix: String, onEvent: () -> Unit, onClosed: () -> Unit, onFailure: () -> Unit, onOpen: () -> Unit = {}): WebSocket =
        client.newWebSocket(Request.Builder().url(url("$prefix/live")).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = onOpen.invoke()
            override fun onMessage(webSocket: WebSocket, text: String) = onEvent.invoke()
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = onClosed.invoke()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = onFailure.invoke()
        })

    suspend fun hrSnapshot(): JsonObject = get("/api/hr")
    suspend fun upsertHrEmployee(employee: HrEmployeeUpsertRequest, account: HrEmployeeAccountRequest?): JsonObject =
        post("/api/hr/employees", jo("employee" to json.encodeToJsonElement(employee), "account" to account?.let { json.encodeToJsonElement(it) }))
    suspend fun saveHrFields(personId: String, fields: Map<String, String>): JsonObject = patch("/api/hr/employees/$personId", jo("fields" to fields))
    suspend fun saveHrAccess(personId: String, blocked: Boolean): JsonObject = post("/api/hr/employees/$personId/access", jo("blocked" to blocked))
    suspend fun saveHrEmployeeAccount(personId: String, request: HrEmployeeAccountRequest): JsonObject = post("/api/hr/employees/$personId/account", request)
    suspend fun uploadHrEmployeeDocument(personId: String, fileName: String, mimeType: String, dataUrl: String, category: String): JsonObject =
        post("/api/hr/employees/$personId/documents", jo("fileName" to fileName, "mimeType" to mimeType, "dataUrl" to dataUrl, "category" to category))
    suspend fun archiveHrEmployee(personId: String): JsonObject = post("/api/hr/employees/$personId/archive", jo())
    suspend fun deleteHrEmployee(personId: String, ceoPassword: String): JsonObject = send("DELETE", "/api/hr/employees/$personId", HrEmployeeDeleteRequest(password = ceoPassword))
    suspend fun deleteHrEmployeeWithNfc(personId: String, tagSerial: String, tagKey: String): JsonObject =
        send("DELETE", "/api/hr/employees/$personId", HrEmployeeDeleteRequest(tagSerial = tagSerial, tagKey = tagKey))

    suspend fun performancePeriod(periodKey: String): JsonObject = get("/api/performance", "periodKey" to periodKey)
    suspend fun saveEvaluations(items: List<EvaluationWriteRequest>): JsonObject = post("/api/performance/evaluations", EvaluationBatchWriteRequest(items))
    suspend fun saveEvaluationSession(request: EvaluationSessionWriteRequest): JsonObject = post("/api/performance/evaluation-sessions", request)
    suspend fun saveQualityItems(items: List<QualityWriteRequest>): JsonObject = post("/api/performance/quality", QualityBatchWriteRequest(items))
    suspend fun saveFeedbackSession(request: FeedbackSessionWriteRequest): JsonObject = post("/api/performance/feedback-sessions", request)
    suspend fun uploadFeedbackAudio(personId: String, sessionId: String, fileName: String, contentType: String, bytes: ByteArray): JsonObject =
        post("/api/performance/feedback-sessions/$sessionId/audio", jo("personId" to personId, "fileName" to fileName, "contentType" to contentType, "base64" to bytes))
    suspend fun operationEvaluationsSnapshot(periodKey: String): JsonObject = get("/api/operation-evaluations", "periodKey" to periodKey)
    suspend fun saveOperationEvaluation(personId: String, evaluationDate: String, fields: JsonObject): JsonObject =
        post("/api/operation-evaluations", jo("personId" to personId, "evaluationDate" to evaluationDate, "fields" to fields))

    suspend fun teamPerformanceBoard(monthKey: String, branchId: String?, evaluatorId: String?): TeamPerformanceBoardResponse =
        get("/api/team-performance/board", "monthKey" to monthKey, "branchId" to branchId, "evaluatorId" to evaluatorId)
    suspend fun createTeamPerformanceInterview(request: TeamPerformanceCreateRequest): TeamPerformanceInterviewResponse = post("/api/team-performance/interviews", request)
    suspend fun teamPerformanceInterview(interviewId: String): TeamPerformanceInterviewResponse = get("/api/team-performance/interviews/$interviewId")
    suspend fun patchTeamPerformanceInterview(interviewId: String, request: TeamPerformancePatchRequest): TeamPerformanceInterviewResponse =
        patch("/api/team-performance/interviews/$interviewId", request)
    suspend fun completeTeamPerformanceInterview(interviewId: String, revision: Long): TeamPerformanceInterviewResponse =
        post("/api/team-performance/interviews/$interviewId/complete", TeamPerformanceCompleteRequest(revision))
    suspend fun compareTeamPerformance(personId: String, interviewIds: List<String>): TeamPerformanceCompareResponse =
        post("/api/team-performance/people/$personId/compare", TeamPerformanceCompareRequest(interviewIds))
    suspend fun saveTeamPerformanceConclusion(request: TeamPerformanceConclusionWriteRequest): TeamPerformanceConclusionResponse = post("/api/team-performance/conclusions", request)
    suspend fun downloadTeamPerformanceReport(monthKey: String?, branchId: String?, evaluatorId: String?, format: String?): SecureBinary = binary(
        url("/api/team-performance/report", "monthKey" to monthKey, "branchId" to branchId, "evaluatorId" to evaluatorId, "format" to format),
        "CSO_Team_Performance_${monthKey ?: "report"}.${format ?: "pdf"}", "application/octet-stream",
    )

    suspend fun generatePayrollReport(monthKey: String): JsonObject = post("/api/payroll-report", PayrollReportGenerateRequest(monthKey))
    suspend fun secureBinary(path: String, fileName: String, contentType: String): SecureBinary = binary(url(path), fileName, contentType)

    suspend fun companyBackups(): JsonObject = get("/api/backups")
    suspend fun createCompanyBackup(scopes: List<String>, monthFrom: String, monthTo: String): JsonObject =
        post("/api/backups", jo("scopes" to scopes, "monthFrom" to monthFrom, "monthTo" to monthTo))
    suspend fun downloadCompanyBackup(jobId: String, token: String, fileName: String): SecureBinary =
        binary(url("/api/backups/$jobId/download", "token" to token), fileName, "application/zip")

    suspend fun loginAttempts(): JsonObject = get("/api/security/login-attempts")
    suspend fun screenshotAttempts(): JsonObject = get("/api/security/screenshot-attempts")
    suspend fun clearScreenshotAttempts(): JsonObject = delete("/api/security/screenshot-attempts")
    suspend fun updateAccess(username: String, view: List<String>, edit: List<String>): JsonObject = post("/api/access", jo("username" to username, "view" to view, "edit" to edit))
    suspend fun passwordAccounts(): JsonObject = get("/api/passwords")
    suspend fun resetPassword(username: String, newPassword: String): JsonObject = post("/api/passwords/reset", jo("username" to username, "newPassword" to newPassword))
    suspend fun saveSetupRoles(roles: Map<String, String>): JsonObject = post("/api/setup/roles", jo("roles" to roles))
    suspend fun saveDscRules(rules: JsonObject): JsonObject = post("/api/setup/dsc-rules", jo("rules" to rules))
    suspend fun saveOrganizationValues(request: OrganizationValuesRequest): JsonObject = post("/api/organization/values", request)

    suspend fun saveFinanceRecord(request: FinanceWriteRequest): JsonObject = post("/api/finance", request)
    suspend fun marketingTasks(): JsonObject = get("/api/marketing")
    suspend fun saveMarketingTask(request: MarketingWriteRequest): JsonObject = post("/api/marketing", request)
    suspend fun socialSummary(): JsonObject = get("/api/social")
    suspend fun runSocialIngestion(): JsonObject = post("/api/social/ingest", jo())
    suspend fun saveSocialSources(sources: List<JsonObject>): JsonObject = post("/api/social/sources", jo("sources" to sources))
    suspend fun aiUsage(monthKey: String): JsonObject = get("/api/ai-usage", "monthKey" to monthKey)

    suspend fun libraryDocuments(language: String): JsonObject = get("/api/library", "language" to language)
    suspend fun askLibraryQuestion(question: String, language: String): JsonObject = post("/api/library/ask", LibraryQuestionRequest(question, language))
    suspend fun trainingMediaManifest(language: String): TrainingMediaManifestResponse = get("/api/training-media", "language" to language)
    // Asset URLs may be relative to the server or absolute (a media host).
    suspend fun trainingMedia(asset: TrainingMediaAsset): ByteArray = exchange("GET", url(asset.url), null).first

    // Attachments go as base64 inside the JSON body, like every other write.
    suspend fun createSupportIssue(category: String, description: String, fileName: String?, contentType: String?, bytes: ByteArray?): JsonObject =
        post("/api/support", jo("category" to category, "description" to description, "fileName" to fileName, "contentType" to contentType, "base64" to bytes))

    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, String?>): T = decode(exchange("GET", url(path, *query), null).first)
    private suspend inline fun <reified B, reified T> post(path: String, body: B): T = send("POST", path, body)
    private suspend inline fun <reified B, reified T> patch(path: String, body: B): T = send("PATCH", path, body)
    private suspend fun delete(path: String): JsonObject = decode(exchange("DELETE", url(path), null).first)
    private suspend inline fun <reified B, reified T> send(method: String, path: String, body: B): T =
        decode(exchange(method, url(path), json.encodeToString(body)).first)

    // A 2xx with no body (e.g. 204) reads as an empty object.
    private inline fun <reified T> decode(bytes: ByteArray): T = json.decodeFromString(bytes.decodeToString().ifBlank { "{}" })

    private suspend fun binary(url: HttpUrl, fileName: String, contentType: String): SecureBinary =
        exchange("GET", url, null).let { (bytes, served) -> SecureBinary(bytes, served ?: contentType, fileName) }

    // Paths may carry their own query (export links do); null query values are left out.
    private fun url(path: String, vararg query: Pair<String, String?>): HttpUrl =
        requireNotNull(baseUrl.resolve(path)) { "Invalid CSO path: $path" }.newBuilder()
            .apply { query.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) } }.build()

    private suspend fun exchange(method: String, url: HttpUrl, body: String?): Pair<ByteArray, String?> = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(url).method(method, body?.toRequestBody(jsonType)).build()).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            if (!response.isSuccessful) throw apiException(response.code, bytes)
            bytes to response.body?.contentType()?.let { "${it.type}/${it.subtype}" }
        }
    }

    // The message is what users see and what callers match codes in, so the server's own text wins.
    private fun apiException(status: Int, bytes: ByteArray): CsoApiException {
        val body = runCatching { json.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull()
        fun text(key: String) = (body?.get(key) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        return CsoApiException(status, text("message") ?: text("error") ?: "HTTP $status", body)
    }

    // Small bodies are built from plain values rather than one request class each.
    private fun jo(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (key, value) -> key to element(value) })

    private fun element(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is ByteArray -> JsonPrimitive(Base64.getEncoder().encodeToString(value))
        is Iterable<*> -> JsonArray(value.map(::element))
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to element(it.value) })
        else -> throw IllegalArgumentException("Not a JSON value: $value")
    }

    private companion object {
        val jsonType = "application/json; charset=utf-8".toMediaType()
    }
}

// Another view-model version builds the client under this name; it is the plain client with an
// in-memory cookie jar.
class CsoRepository : CsoApi()
