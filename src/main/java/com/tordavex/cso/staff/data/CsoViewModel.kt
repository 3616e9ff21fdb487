/*
 * Holds the staff app's UI state in one StateFlow and drives it from API calls and local stores.
 * On construction it restores saved login credentials, the stored attendance QR payload and any
 * cached session, then fetches the Android release policy in the background. The release-policy
 * path takes the policy from a successful response, or from the clientPolicy object in a failed
 * response's body, and turns it into an update requirement on the state. Device-health reporting
 * runs after login only while authGeneration still matches the value captured at launch and a user
 * is set, and it records the last failure for later reads.
 */
package com.tordavex.cso.staff.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.YearMonth
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket

class CsoViewModel(
    internal val api: CsoApi = CsoApi(cookieJar = CsoRuntime.sessionCookieJar()),
    private val workScanOutbox: WorkScanOutbox = CsoRuntime.attendanceOutbox(),
    private val sessionSnapshotStore: SessionSnapshotStore = CsoRuntime.sessionSnapshotStore(),
    private val dynamicQrStore: DynamicQrStore = CsoRuntime.dynamicQrStore(),
    private val loginCredentialStore: LoginCredentialStore = CsoRuntime.loginCredentialStore()
) : ViewModel() {
    private val rosterSaveMutex = Mutex()
    private val workScanSyncMutex = Mutex()
    internal val _state = MutableStateFlow(CsoUiState())
    val state: StateFlow<CsoUiState> = _state.asStateFlow()

    /** Session token; in-flight work captures it and aborts when it changes. */
    internal var authGeneration = 0L

    private var lastWorkScanFingerprint = ""
    private var lastWorkScanRequestAtMs = 0L
    private var syncInFlight = false

    internal var triChatSocket: WebSocket? = null
    private var triChatRefreshInFlight = false
    private var triChatRefreshPending = false
    private var operationsRefreshInFlight = false
    private var operationsRefreshPending = false
    private var operationsRequestGeneration = 0L
    private var payrollReportRequestGeneration = 0L

    private var serverConfirmedModules = JsonObject(emptyMap())

    var finesRequestGeneration = 0L
    var loadedFinesMonth: String? = null
    var performanceRequestGeneration = 0L
    var loadedPerformancePeriod: String? = null
    var teamPerformanceBranchId: String? = null
    var teamPerformanceMonthKey = ""
    var teamPerformanceEvaluatorId: String? = null
    var teamPerformanceBoardGeneration = 0L
    var teamPerformanceCompareGeneration = 0L
    private var teamPerformanceDetailGeneration = 0L
    private var liveAttendanceRequestGeneration = 0L
    private var liveAttendanceRefreshInFlight = false
    /**
     * Allows at most three coroutines to hold a permit at once; any others suspend until one is
     * released.
     */
    private val trainingMediaRequests = Semaphore(permits = 3)
    private val trainingMediaBitmaps = TrainingMediaBitmaps()
    private var trainingMediaManifestGeneration = 0L
    private var appInForeground = true
    /**
     * Only this class writes it: the device-health report sets it to null on success and to a
     * fresh error on failure.
     */
    var lastDeviceHealthError: CsoDeviceHealthError? = null; internal set
    var loadedTeamPerformanceRequest: String? = null

    /**
     * The returned Job lets a caller wait for or cancel the fetch. A thrown error is not surfaced;
     * it is only mined for a policy the server may have embedded in the error body.
     */
    private fun refreshAndroidReleasePolicy(): Job =
        viewModelScope.launch {
            runCatching { api.androidReleasePolicy() }
                .onSuccess { applyAndroidReleasePolicy(it.clientPolicy) }
                .onFailure { error -> applyAndroidReleasePolicyFromError(error) }
        }

    private fun applyAndroidReleasePolicy(policy: CsoClientPolicy?) {
        val update = androidUpdateRequirement(64, policy?.android)
        // Writes only when there is a requirement to show or an old one to clear, so two null
        // results in a row leave the state untouched.
        if (update != null || _state.value.androidUpdate != null) {
            _state.value = _state.value.copy(androidUpdate = update)
        }
    }

    private fun applyAndroidReleasePolicyFromError(error: Throwable) {
        // Any error other than CsoApiException, or a body without an object at
        // clientPolicy.android, returns here and leaves the current update state as it is.
        val clientPolicy = (error as? CsoApiException)?.response?.get("clientPolicy") as? JsonObject
        val details = clientPolicy?.get("android") as? JsonObject ?: return
        // Missing or non-numeric build fields become 0 and missing strings become empty. For
        // example, a minimumBuild of "12a" fails toIntOrNull and yields 0.
        applyAndroidReleasePolicy(
            CsoClientPolicy(
                android = CsoPlatformReleasePolicy(
                    minimumBuild = (details["minimumBuild"] as? JsonPrimitive)?.contentOrNull.orEmpty().toIntOrNull() ?: 0,
                    minimumVersion = (details["minimumVersion"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    latestBuild = (details["latestBuild"] as? JsonPrimitive)?.contentOrNull.orEmpty().toIntOrNull() ?: 0,
                    latestVersion = (details["latestVersion"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    updateUrl = (details["updateUrl"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    updateChannel = (details["updateChannel"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    fallbackUrl = (details["fallbackUrl"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                    fallbackChannel = (details["fallbackChannel"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                )
            )
        )
    }

    private fun reportDeviceHealthAfterLogin(generation: Long) {
        viewModelScope.launch {
            // Checked inside the coroutine, so a sign-out or re-login that changed authGeneration
            // before it ran cancels the report.
            if (authGeneration != generation || _state.value.user == null) return@launch
            // If building the full report throws, the fallback payload is sent instead, so a
            // report is still attempted.
            val payload = runCatching { deviceHealthReport() }
                .getOrElse { com.tordavex.cso.staff.deviceHealthReportPayload() }
            runCatching { api.reportDeviceHealth(payload) }
                .onSuccess { lastDeviceHealthError = null }
                .onFailure { rememberDeviceHealthError(it) }
        }
    }

    private fun rememberDeviceHealthError(error: Throwable) {
        // An API error with status 503 becomes code "HTTP_503". Every other failure becomes
        // CLIENT_ERROR. The message is fixed text, and the error's own detail is not kept.
        val codeAndMessage = if (error is CsoApiException) {
            "HTTP_${error.status}" to "CSO server request failed."
        } else {
            "CLIENT_ERROR" to "CSO client request failed."
        }
        lastDeviceHealthError = CsoDeviceHealthError(
            code = codeAndMessage.first,
            message = codeAndMessage.second,
            occurredAtMs = System.currentTimeMillis()
        )
    }

    private companion object {
        val chatModules = setOf("TRICHAT", "OPERATION_CHAT")
    }

    internal fun setState(transform: (CsoUiState) -> CsoUiState) = _state.update(transform)

    // A fresh id per send lets the server drop a retried duplicate of the same message.
    private fun newClientMessageId(): String = UUID.randomUUID().toString()

    private fun deviceHealthReport(): CsoDeviceHealthReport = CsoDeviceHealthSnapshot.make(
        CsoRuntime.applicationContext() ?: error("CsoRuntime is not initialized"),
        lastError = lastDeviceHealthError,
    )

    init {
        // Credentials are restored before the session, so the username's environment is selected
        // even when no cached session exists.
        loginCredentialStore.load()?.let { credentials ->
            api.selectEnvironmentForUsername(credentials.username)
            _state.value = _state.value.copy(
                savedLoginUsername = credentials.username,
                savedLoginPassword = credentials.password
            )
        }
        dynamicQrStore.load()?.let { qrPayload ->
            _state.value = _state.value.copy(dynamicQr = qrPayload)
        }
        sessionSnapshotStore.load()?.let { cached ->
            // Select the cached username's environment before any cached-session request.
            api.selectEnvironmentForUsername(cached.user.username)
            // The snapshot came from the store, so it is not written back. Pending sync is held
            // off while the status below is set.
            applySession(cached, persistSnapshot = false, startPendingSync = false)
            // Only outbox entries for the cached user are counted, so scans left by other
            // usernames do not affect the message.
            val pending = workScanOutbox.forUsername(cached.user.username).size
            // An outbox storage issue takes precedence over the pending/verifying message.
            _state.value = _state.value.copy(
                pendingAttendanceSyncCount = pending,
                attendanceSyncMessage = workScanOutbox.storageIssue ?: if (pending > 0) pendingSyncMessage(pending)
                else "Offline-ready cached session. Verifying the server in the background.",
                usingCachedSession = true
            )
            // The state stays marked verifying until this background check of the cached session
            // settles it.
            restoreCachedSession(cached.user.username)
        }
        refreshAndroidReleasePolicy()
    }

    /*
     * Runs staff sign-in and session refresh and publishes every result through one UI state flow.
     * Password and NFC logins both read and then clear the stored session snapshot, reset runtime
     * state and show a signed-out loading state before calling the API. On success they apply the
     * client policy, fill in missing modules from the snapshot, apply the session, then start device
     * health reporting and a profile fetch. Each login bumps an auth generation, and any response
     * tagged with an older generation is dropped. Refresh reuses the current generation instead of
     * bumping it.
     */

    fun login(username: String, password: String) = viewModelScope.launch {
        api.selectEnvironmentForUsername(username)
        val generation = ++authGeneration
        val previousState = _state.value
        // Read before clearing so that its modules can still fill a login response that lacks
        // them.
        val cachedSnapshot = sessionSnapshotStore.load()
        sessionSnapshotStore.clear()
        resetRuntimeState()
        _state.value = signedOutState(previousState, true)
        runCatching { api.login(username, password) }
            .onSuccess { response ->
                if (generation != authGeneration) return@onSuccess
                applyAndroidReleasePolicy(response.clientPolicy)
                // The username is stored trimmed and the password exactly as typed, and these
                // saved values also prefill the login fields.
                val credentials = SavedLoginCredentials(username.trim(), password)
                loginCredentialStore.save(credentials)
                _state.value = _state.value.copy(
                    savedLoginUsername = credentials.username,
                    savedLoginPassword = credentials.password,
                )
                // Keep the modules of the stored snapshot when the login response omits them
                // and the snapshot belongs to the same user.
                val completeResponse = if (response.modules == null && cachedSnapshot?.user?.username?.equals(response.user.username, ignoreCase = true) == true) {
                    response.copy(modules = cachedSnapshot.modules)
                } else {
                    response
                }
                applySession(completeResponse)
                reportDeviceHealthAfterLogin(generation)
                // Runs as a separate coroutine after the session is applied. It receives the
                // generation so that a later login makes its me() result stale.
                hydrateSessionAfterLogin(generation)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                applyAndroidReleasePolicyFromError(error)
                rememberDeviceHealthError(error)
                // Falls back to a fixed message when the exception has no message of its own.
                _state.value = _state.value.copy(loading = false, error = error.message ?: "Login failed")
            }
    }

    fun nfcLogin(scan: NfcLoginScan) = viewModelScope.launch {
        val generation = ++authGeneration
        val previousState = _state.value
        val cachedSnapshot = sessionSnapshotStore.load()
        sessionSnapshotStore.clear()
        resetRuntimeState()
        _state.value = signedOutState(previousState, true)
        runCatching { api.nfcLogin(scan.tagSerial, scan.tagKey) }
            .onSuccess { response ->
                if (generation != authGeneration) return@onSuccess
                applyAndroidReleasePolicy(response.clientPolicy)
                // Same same-user check as in login; the usernames are compared ignoring case.
                val completeResponse = if (response.modules == null && cachedSnapshot?.user?.username?.equals(response.user.username, ignoreCase = true) == true) {
                    response.copy(modules = cachedSnapshot.modules)
                } else {
                    response
                }
                applySession(completeResponse)
                reportDeviceHealthAfterLogin(generation)
                hydrateSessionAfterLogin(generation)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                applyAndroidReleasePolicyFromError(error)
                rememberDeviceHealthError(error)
                _state.value = _state.value.copy(loading = false, error = error.message ?: "NFC login failed")
            }
    }

    fun clearLoginError() {
        // Only while signed out; once a user is set, the error and notice are left untouched.
        if (_state.value.user == null) {
            _state.value = _state.value.copy(error = null, notice = null)
        }
    }

    private fun hydrateSessionAfterLogin(generation: Long) = viewModelScope.launch {
        runCatching { api.me() }
            .onSuccess { response ->
                if (generation == authGeneration) {
                    applySession(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, showError = false, generation = generation) }
    }

    fun refresh() = viewModelScope.launch {
        // With no signed-in user there is no session to refresh.
        if (_state.value.user == null) return@launch
        // Read without incrementing. A login started during the refresh makes this result stale,
        // while overlapping refreshes do not cancel each other.
        val generation = authGeneration
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.me() }
            .onSuccess { response ->
                if (generation == authGeneration) {
                    applySession(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, showError = true, generation = generation) }
    }

    /*
     * Holds the staff app's screen state in one state flow, and each action launches a coroutine in
     * viewModelScope that calls the API and copies a new state in. Calls tied to a session first
     * capture authGeneration. Logout increments it, so results that arrive after a sign-out are
     * discarded. Choosing a module is limited to the user's navigation and can start data loads, while
     * support submission reads response flags to decide whether to offer a manual fallback link.
     */

    fun syncSilently(): Job = viewModelScope.launch {
        // A silent sync is skipped when nobody is signed in, when a foreground load is running, or
        // when another sync is already in flight.
        if (_state.value.user == null || _state.value.loading || syncInFlight) return@launch
        val generation = authGeneration
        syncInFlight = true
        runCatching { api.me() }
            .onSuccess { response ->
                if (generation == authGeneration && !_state.value.loading) {
                    applySession(response)
                }
            }
            .onFailure { exception -> handleSessionFailure(exception, showError = false, generation = generation) }
        if (generation == authGeneration) syncInFlight = false
    }

    fun logout() {
        // The generation is incremented first, so any request already running sees a mismatch and
        // drops its result.
        authGeneration += 1
        sessionSnapshotStore.clear()
        resetRuntimeState()
        // The local sign-out does not wait for the server call.
        viewModelScope.launch { api.logout() }
        _state.value = signedOutState(_state.value)
    }

    fun submitSupport(
        category: String,
        description: String,
        fileName: String?,
        contentType: String?,
        bytes: ByteArray?,
    ) = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null, notice = null, supportWhatsappUrl = null)
        runCatching { api.createSupportIssue(category, description, fileName, contentType, bytes) }
            .onSuccess { json ->
                val issueNumber = json["issueNumber"]?.jsonPrimitive?.contentOrNull.orEmpty()
                // Only the exact strings "true" or "false" are parsed, and a missing or other
                // value counts as false.
                val delivered = json["delivered"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() == true
                val telegramDelivered = json["telegramDelivered"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() == true
                // The manual URL is used only when neither flag is true. For example, with
                // delivered=false and telegramDelivered missing, the URL from the response is
                // kept.
                val manualUrl = if (delivered || telegramDelivered) null else json["whatsappURL"]?.jsonPrimitive?.contentOrNull
                _state.value = _state.value.copy(loading = false, notice = "Sent as $issueNumber", supportWhatsappUrl = manualUrl)
            }
            .onFailure { exception ->
                _state.value = _state.value.copy(loading = false, error = exception.message ?: "Support request failed")
            }
    }

    fun selectModule(id: String) {
        val currentUser = _state.value.user ?: return
        // Ids outside the user's navigation, including its virtual modules, are ignored.
        if (id !in navigationWithVirtualModules(currentUser)) return
        val previousModule = _state.value.selectedModule
        val sameModule = previousModule == id
        _state.value = _state.value.copy(selectedModule = id)
        if (!sameModule && previousModule in chatModules) {
            disconnectTriChat()
        }
        // Loads run only on an actual change of module, so selecting the same module again does
        // not reload.
        if (!sameModule && id == "AI_USAGE_COSTS") {
            // The month key is the current month in Cairo time, in yyyy-MM form.
            loadAIUsage(YearMonth.now(ZoneId.of("Africa/Cairo")).toString())
        }
        if (!sameModule && id == "COMPANY_BACKUPS") {
            loadCompanyBackups()
        }
    }

    fun loadAIUsage(monthKey: String) = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(
            executiveDataLoading = true,
            error = null,
        )
        runCatching { api.aiUsage(monthKey) }
            .onSuccess { report ->
                if (generation != authGeneration) return@launch
                _state.value = _state.value.copy(aiUsage = report, executiveDataLoading = false)
            }
            .onFailure { exception ->
                if (generation != authGeneration) return@launch
                _state.value = _state.value.copy(
                    executiveDataLoading = false,
                    error = exception.message,
                )
            }
    }

    /*
     * Holds one observable view state and coroutine operations that call the API for team performance
     * reports and company backups. Each operation snapshots the session counter before its call and
     * writes results back only if that counter is unchanged afterward. Creating a backup stores a job
     * id to download token pair in state, and downloadCompanyBackup needs that pair later.
     * finishCompanyBackupSave clears the fetched file once the caller has handled it.
     */
    // Coroutine-backed operations that download team performance reports and handle company backups,
    // updating the view state as each one starts, succeeds or fails.

    /**
     * Unlike the other operations, this one suspends and returns or throws instead of writing
     * state. A null user or a missing nav entry fails before any network call, and a counter
     * change during the download turns the result into an exception.
     */
    suspend fun downloadTeamPerformanceReport(monthKey: String?, branchId: String?, evaluatorId: String?, format: String?): SecureBinary {
        val generation = authGeneration
        val user = _state.value.user
        if (user?.nav?.contains("TEAM_PERFORMANCE") != true) throw IllegalStateException("Team Performance access is required")
        val result = api.downloadTeamPerformanceReport(monthKey, branchId, evaluatorId, format)
        if (generation != authGeneration) throw IllegalStateException("Session changed. Please create the report again.")
        return result
    }

    fun loadCompanyBackups(): Job = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(executiveDataLoading = true, error = null)
        // runCatching turns any API failure into an error message in state. The loading flag is
        // cleared on both paths, but only while the session is unchanged.
        runCatching { api.companyBackups() }
            .onSuccess { page ->
                if (generation == authGeneration) _state.value = _state.value.copy(executiveDataLoading = false, companyBackups = page)
            }
            .onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        executiveDataLoading = false,
                        error = error.message,
                    )
                }
            }
    }

    fun createCompanyBackup(scopes: List<String>, monthFrom: String, monthTo: String): Job = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(executiveDataLoading = true, error = null)
        runCatching { api.createCompanyBackup(scopes, monthFrom, monthTo) }
            .onSuccess { task ->
                if (generation == authGeneration) {
                    // Missing or non-text fields become empty strings, so a response that lacks
                    // either the job id or the token adds no entry to the token map.
                    val jobId = task["job"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull.orEmpty()
                    val token = task["downloadToken"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    _state.value = _state.value.copy(
                        executiveDataLoading = false,
                        notice = "Preparing backup",
                        companyBackupTokens =
                            if (jobId.isBlank() || token.isBlank()) {
                                _state.value.companyBackupTokens
                            } else {
                                // Adding a pair replaces any token already stored for the same job
                                // id, so {a=t1} + (a to t2) gives {a=t2}.
                                _state.value.companyBackupTokens + (jobId to token)
                            },
                    )
                    // Refreshes the list so the new job shows up. This launches a separate
                    // coroutine, which sets the loading flag again.
                    loadCompanyBackups()
                }
            }
            .onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        executiveDataLoading = false,
                        error = error.message,
                    )
                }
            }
    }

    fun downloadCompanyBackup(jobId: String, fileName: String): Job = viewModelScope.launch {
        // With no stored token for this job, the call does nothing: it sets no loading flag and no
        // error.
        val token = _state.value.companyBackupTokens[jobId] ?: return@launch
        val generation = authGeneration
        // Clearing the previous download first keeps a stale file from being offered while the new
        // one loads.
        _state.value = _state.value.copy(executiveDataLoading = true, error = null, companyBackupBinary = null)
        runCatching { api.downloadCompanyBackup(jobId, token, fileName) }
            .onSuccess { binary ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(executiveDataLoading = false, companyBackupBinary = binary)
                }
            }.onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        executiveDataLoading = false,
                        error = error.message,
                    )
                }
            }
    }

    fun finishCompanyBackupSave(saved: Boolean) {
        // When the file was not saved, the existing notice is kept. The download is cleared either
        // way, so it is not offered again.
        _state.value = _state.value.copy(
            notice = if (saved) "Company backup saved" else _state.value.notice,
            companyBackupBinary = null,
        )
    }

    /*
     * Keeps staff UI state in a shared MutableStateFlow and changes it only through copy calls. A
     * notification tap routes into the OPS module and may start an operations refresh. Overlapping
     * refreshes collapse into one fetch loop, which merges the fetched module JSON into state and
     * drops stale results. Push tokens are sent only while a user is signed in.
     */

    fun openTicketFromNotification(ticketId: String) {
        val user = _state.value.user
        if (user?.nav?.contains("OPS") == true) {
            val alreadyInOps = _state.value.selectedModule == "OPS"
            _state.value = _state.value.copy(selectedModule = "OPS", pendingTicketId = ticketId)
            // A refresh is requested here only when OPS was already selected; switching the module
            // alone starts none.
            if (alreadyInOps) {
                refreshOperations()
            }
        }
    }

    fun refreshOperations() {
        viewModelScope.launch {
        // A refresh needs a signed-in user, the OPS module and a foreground app.
        if (
            _state.value.user == null ||
            _state.value.selectedModule != "OPS" ||
            !appInForeground
        ) {
            return@launch
        }
        if (operationsRefreshInFlight) {
            operationsRefreshPending = true
            return@launch
        }

        operationsRefreshInFlight = true
        val activeGeneration = authGeneration
        try {
            do {
                operationsRefreshPending = false
                val generation = authGeneration
                // Every newer request bumps this counter, which marks earlier results as stale.
                val requestGeneration = ++operationsRequestGeneration
                val result = runCatching { api.operationsSnapshot() }
                val snapshot = result.getOrNull()
                // Only apply the snapshot if neither the session nor a newer request superseded it.
                if (
                    snapshot != null &&
                    generation == authGeneration &&
                    requestGeneration == operationsRequestGeneration
                ) {
                    // Map plus lets fetched keys win: current {a, b} merged with fetched {b, c}
                    // keeps a, replaces b and adds c.
                    snapshot["modules"]?.jsonObject?.let { modules ->
                        val current = _state.value
                        _state.value = current.copy(
                            modules = JsonObject(current.modules + modules),
                        )
                    }
                }
                result.onFailure { handleSessionFailure(it, showError = false, generation = generation) }
            } while (
                operationsRefreshPending &&
                _state.value.selectedModule == "OPS" &&
                appInForeground &&
                _state.value.user != null
            )
        } finally {
            // The in-flight flag is cleared only if the auth generation has not changed since the
            // loop began.
            if (activeGeneration == authGeneration) {
                operationsRefreshInFlight = false
            }
        }
        }
    }

    fun consumePendingTicket() {
        _state.value = _state.value.copy(pendingTicketId = null)
        // The shared route bus is cleared as well, not just the state field.
        TicketRouteBus.clear()
    }

    fun registerPushToken(token: String) = viewModelScope.launch {
        if (_state.value.user == null || token.isBlank()) return@launch
        runCatching { api.registerPushToken(token) }
    }

    fun setLanguage(language: String) {
        _state.value = _state.value.copy(language = language)
    }

    /*
     * Holds the staff app's UI state in a StateFlow and drives the chat modules: a live WebSocket
     * whose events trigger HTTP refreshes, foreground and background hooks that connect, disconnect
     * and refresh the selected module, a network-available handler, and message sending. Refreshes
     * that arrive while one is running are folded into one more pass instead of running side by side.
     * Every async path captures authGeneration when it starts and drops its result if that value has
     * changed by the time it finishes, so work from an earlier session never writes into the current
     * state.
     */

    fun refreshTriChat(moduleId: String = _state.value.selectedModule, showError: Boolean = true) {
        viewModelScope.launch {
            if (_state.value.user == null) return@launch
            if (!chatModules.contains(moduleId) || _state.value.selectedModule != moduleId || !appInForeground) return@launch
            // For example, three socket events during one request set the flag three times but
            // cause a single extra fetch.
            if (triChatRefreshInFlight) { triChatRefreshPending = true; return@launch }
            val generation = authGeneration
            triChatRefreshInFlight = true
            try {
                // Refresh requests that arrive while one is running are served by one more pass.
                do {
                    triChatRefreshPending = false
                    // Taken on every pass so each response is checked against the generation
                    // current when its own request began.
                    val requestGeneration = authGeneration
                val result = runCatching { api.triChatMessages(chatApiPrefix(moduleId)) }
                    result.onSuccess { response ->
                        if (requestGeneration != authGeneration) return@onSuccess
                        _state.value = _state.value.copy(
                            triChatMessages = response.messages
                        )
                    }.onFailure {
                        if (requestGeneration != authGeneration) return@onFailure
                        // With showError false the existing error is kept rather than cleared.
                        _state.value = _state.value.copy(error = if (showError) it.message ?: "TriChat refresh failed" else _state.value.error)
                    }
                } while (triChatRefreshPending && _state.value.selectedModule == moduleId && appInForeground && _state.value.user != null)
            } finally {
                if (generation == authGeneration) triChatRefreshInFlight = false
                // A refresh asked for the other chat while this one ran is served now.
                if (triChatRefreshPending && _state.value.selectedModule != moduleId) refreshTriChat()
            }
        }
    }

    fun connectTriChat(moduleId: String = _state.value.selectedModule) {
        viewModelScope.launch {
            // Only one socket at a time, and only while in the foreground, logged in, and viewing
            // this chat module.
            if (triChatSocket != null || !appInForeground || !chatModules.contains(moduleId) || _state.value.selectedModule != moduleId || _state.value.user == null) return@launch
            val generation = authGeneration
            // The first callback refreshes on each live event. The other two clear the socket
            // reference so a later call can reopen it. They launch on viewModelScope to make that
            // write on its dispatcher, and the generation check stops an old socket from clearing
            // a newer one.
            // A socket closed after a switch of chat must not clear the newer socket that replaced it.
            var socket: WebSocket? = null
            socket = api.openTriChatLive(chatApiPrefix(moduleId), { if (generation == authGeneration) refreshTriChat(moduleId) }, {
                viewModelScope.launch { if (triChatSocket == null || triChatSocket === socket) connectTriChatSocketReset(this@CsoViewModel, generation) }
            }, {
                viewModelScope.launch { if (triChatSocket == null || triChatSocket === socket) connectTriChatSocketReset(this@CsoViewModel, generation) }
            }, {
                viewModelScope.launch { if (triChatSocket === socket) connectTriChatStateUpdate(this@CsoViewModel, generation) }
            })
            triChatSocket = socket
        }
    }
    /**
     * 1000 is the normal-closure code of the WebSocket protocol.
     */
    fun disconnectTriChat() { triChatSocket?.close(1000, "module_closed"); triChatSocket = null }
    fun onAppBackground() { appInForeground = false; disconnectTriChat() }
    fun onAppForeground() {
        // Set first because refreshTriChat and connectTriChat return early while appInForeground
        // is false.
        appInForeground = true
        syncSilently()
        when (_state.value.selectedModule) {
            "TRICHAT", "OPERATION_CHAT" -> { refreshTriChat(); connectTriChat() }
            "NFC", "CHECK", "PRESENT" -> refreshLiveAttendance()
            "OPS" -> refreshOperations()
            "ROSTER", "SHIFTS", "SHIFT_REPORT", "ROSTER_BOARD", "MY_ROSTER", "SHIFT_PLANNER" -> refreshRoster()
        }
    }

    fun onNetworkAvailable() {
        val username = _state.value.user?.username ?: return
        val generation = authGeneration
        viewModelScope.launch {
            workScanSyncMutex.withLock { flushPendingWorkScans(username, generation) }
            // A session change during the flush skips the session check.
            if (generation != authGeneration) return@launch
            // The returned session is applied only when it is for the same username, ignoring
            // case.
            runCatching { api.me() }
                .onSuccess { session -> if (generation == authGeneration && session.user.username.equals(username, ignoreCase = true)) applySession(session) }
                .onFailure { error -> handleSessionFailure(error, showError = false, generation = generation) }
        }
    }
    fun setTriChatImportantMode(important: Boolean) { _state.value = _state.value.copy(triChatImportantMode = important) }
    fun sendTriChatMessage(text: String, fileName: String?, contentType: String?, bytes: ByteArray?, moduleId: String = _state.value.selectedModule, onSuccess: () -> Unit = {}): Job = viewModelScope.launch {
        val module = moduleId.ifBlank { _state.value.selectedModule }
        // Blank text with no attachment sends nothing; with an attachment, the text becomes
        // "Attachment".
        val effectiveText = text.trim().ifEmpty { if (bytes == null) return@launch else "Attachment" }
        _state.value = _state.value.copy(triChatSending = true, error = null)
        runCatching {
            when {
                // Attachments use their own endpoint with an operation-chat flag. Operation chat
                // text carries the important-mode setting. Other text goes without a module
                // prefix.
                bytes != null -> api.sendTriChatAttachment(newClientMessageId(), effectiveText, fileName.orEmpty(), contentType ?: "application/octet-stream", bytes, chatApiPrefix(module), module == "OPERATION_CHAT")
                module == "OPERATION_CHAT" -> api.sendTriChatMessage(
                    AlertSendRequest(
                        message = effectiveText,
                        clientMessageId = newClientMessageId(),
                        markImportant = _state.value.triChatImportantMode
                    ),
                    chatApiPrefix(module)
                )
                else -> api.sendTriChatMessage(
                    TriChatMessageRequest(
                        message = effectiveText,
                        clientMessageId = newClientMessageId()
                    )
                )
            }
        }.onSuccess { _state.value = _state.value.copy(triChatSending = false); refreshTriChat(module); onSuccess() }
            .onFailure { _state.value = _state.value.copy(triChatSending = false, error = it.message ?: "Could not send TriChat message") }
    }

    /*
     * Holds staff UI state in a single MutableStateFlow and runs each ticket and attachment action as
     * a coroutine in viewModelScope against the injected api, which defaults to a CsoApi on the session cookie jar. Ticket
     * create, reply and update calls first increment operationsRequestGeneration, then hand their
     * request to mutate or mutateTicket.
     */

    fun deleteTriChatAttachment(attachment: TriChatAttachment) = viewModelScope.launch {
        runCatching { api.deleteTriChatAttachment(attachment.downloadPath) }
            .onSuccess { refreshTriChat() }
            .onFailure { error -> _state.value = _state.value.copy(error = error.message ?: "Attachment delete failed") }
    }

    /**
     * Maps the "OPERATION_CHAT" module to the operation-chat path and every other id to the
     * trichat path.
     */
    private fun chatApiPrefix(moduleId: String): String =
        if (moduleId == "OPERATION_CHAT") "/api/operation-chat" else "/api/trichat"

    fun createTicket(
        title: String, details: String, assignee: String,
        recipientId: String? = null, groupId: String? = null, ticketType: String = "ticket", attachments: List<PendingUpload> = emptyList(),
        onSuccess: () -> Unit = {},
    ) = viewModelScope.launch {
        val user = _state.value.user ?: return@launch
        // Both the check and the set happen before any suspension, so a second call while one
        // create is pending returns without sending a duplicate ticket.
        if (_state.value.ticketCreateInFlight) return@launch
        _state.value = _state.value.copy(ticketCreateInFlight = true)
        operationsRequestGeneration += 1
        try {
            mutate("Ticket sent", onSuccess) {
                createTicketUploads(this@CsoViewModel, assignee, user, title, details, ticketType, recipientId, groupId, attachments)
            }
        } finally {
            // The in-flight flag is cleared whether the request succeeded, failed or was cancelled.
            _state.value = _state.value.copy(ticketCreateInFlight = false)
        }
    }

    fun replyToTicket(
        ticketId: String, body: String, attachments: List<PendingUpload> = emptyList(),
        completeTicket: Boolean = false, onSuccess: () -> Unit = {},
    ) = viewModelScope.launch {
        operationsRequestGeneration += 1
        mutateTicket(ticketId, "Reply sent", onSuccess) {
            replyToTicketRequest(ticketId, body, attachments, completeTicket)
        }
    }

    fun markTicketRead(ticketId: String) = viewModelScope.launch {
        // Any failure is discarded and leaves the state unchanged.
        runCatching { api.markTicketRead(ticketId) }
    }

    fun updateTicket(
        ticketId: String, status: String, assignee: String? = null,
        approval: String? = null, attachment: String? = null,
        notice: String = "Ticket updated",
    ) = viewModelScope.launch {
        operationsRequestGeneration += 1
        mutateTicket(ticketId, notice) { api.updateTicket(ticketId, status, assignee, approval, attachment) }
    }

    /*
     * Keeps the staff screen's UI state in one StateFlow and launches coroutines that call the API or
     * the local work-scan outbox, then fold the results back into that state. A work scan is first
     * saved to the outbox, then applied to the state, then synced. Refreshes copy authGeneration, and
     * sometimes a per-request counter, before the call and compare them afterward, so an answer that
     * arrives after a sign-in change or a newer request is dropped.
     */

    fun rejectTicket(ticketId: String, response: String): Job = viewModelScope.launch {
        operationsRequestGeneration++
        mutateTicket(ticketId, "Ticket rejected and returned") {
            rejectTicketRequest(ticketId, response)
        }
    }

    fun workScan(
        action: String?,
        method: String,
        serial: String,
        confirmedImmediateAction: Boolean = false,
    ): Job = viewModelScope.launch {
        val user = _state.value.user ?: return@launch
        val now = System.currentTimeMillis()
        val expectedAction = expectedWorkScanAction(action)
        // For example, method "NFC" with serial " ab12 " gives "nfc:AB12:" followed by the
        // expected action, so case and surrounding spaces don't make scans look different.
        val fingerprint =
            method.lowercase(Locale.ROOT) + ":" + serial.trim().uppercase(Locale.ROOT) + ":" + expectedAction

        // The same card, method and action within ten seconds counts as a repeated tap.
        val recentQueued = workScanOutbox.forUsername(user.username).lastOrNull { scan ->
            scan.fingerprint == fingerprint && (now - scan.occurredAtMs) in 0L..10000L
        }
        // The in-memory fingerprint check catches a repeat even when the outbox holds no matching
        // entry for this user.
        if (recentQueued != null ||
            (fingerprint == lastWorkScanFingerprint && now - lastWorkScanRequestAtMs < 10000L)
        ) {
            return@launch
        }

        val scan = QueuedWorkScan(
            UUID.randomUUID().toString(),
            user.username,
            user.personId,
            expectedAction,
            method.lowercase(Locale.ROOT),
            serial.trim(),
            now,
            confirmedImmediateAction,
            fingerprint,
        )
        // Clears any earlier error, message and result so the screen shows only this scan's
        // progress.
        _state.value = _state.value.copy(
            error = null,
            notice = null,
            workScanInFlight = true,
        )
        // Saving to the outbox comes before applying the scan, so a scan is never shown as
        // recorded without having been stored. If saving fails, the progress flag is cleared and
        // the queue count is read again from the outbox.
        try {
            workScanOutbox.enqueue(scan)
        } catch (e: Throwable) {
            _state.value = _state.value.copy(
                error = "ATTENDANCE NOT SAVED \u2022 Phone storage failed. Do not leave this screen; ask the manager for assistance.",
                workScanInFlight = false,
                pendingAttendanceSyncCount = workScanOutbox.forUsername(user.username).size,
            )
            return@launch
        }
        applyQueuedWorkScan(scan)
        // The duplicate-guard values are set only after a successful save, so a failed save
        // doesn't block an immediate retry.
        lastWorkScanFingerprint = fingerprint
        lastWorkScanRequestAtMs = now
        startPendingWorkScanSync()
    }

    fun refreshLiveAttendance(showError: Boolean = false): Job = viewModelScope.launch {
        // Runs only for a signed-in user on the NFC, CHECK or PRESENT modules, and never while
        // another live refresh is running.
        if (_state.value.user == null ||
            _state.value.selectedModule !in setOf("NFC", "CHECK", "PRESENT") ||
            liveAttendanceRefreshInFlight
        ) {
            return@launch
        }
        val generation = authGeneration
        val requestGeneration = ++liveAttendanceRequestGeneration
        liveAttendanceRefreshInFlight = true
        runCatching { api.liveAttendance() }
            .onSuccess { response ->
                // Ignore answers that belong to an earlier sign-in or an older request.
                if (generation == authGeneration && requestGeneration == liveAttendanceRequestGeneration) {
                    applyLiveAttendance(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, showError, generation) }
        // The in-flight flag is cleared only when the sign-in generation hasn't changed since the
        // request began.
        if (generation == authGeneration) {
            liveAttendanceRefreshInFlight = false
        }
    }

    fun loadAttendanceMonth(monthKey: String): Job = viewModelScope.launch {
        mutate("Attendance month loaded") {
            api.attendanceMonth(monthKey)
        }
    }

    /**
     * Unlike loadAttendanceMonth, this refresh runs only on the ATTENDANCE or REPORTS modules,
     * never shows errors, and merges the answer into the targeted modules instead of going through
     * mutate.
     */
    fun refreshAttendanceMonth(monthKey: String): Job = viewModelScope.launch {
        if (_state.value.selectedModule !in setOf("ATTENDANCE", "REPORTS")) {
            return@launch
        }
        val generation = authGeneration
        runCatching { api.attendanceMonth(monthKey) }
            .onSuccess { response ->
                if (generation == authGeneration) {
                    mergeTargetedModules(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, false, generation) }
    }

    /*
     * Keeps the CSO staff screen state in a single MutableStateFlow of CsoUiState and runs CsoApi
     * calls on viewModelScope. Each outcome is written back as a copy of the current state, so fields
     * set elsewhere are kept. Every request captures authGeneration when it starts. Payroll generation
     * and interview detail also increment their own counters, so a reply is applied only if no newer
     * request or sign-in change came in while it was in flight. Payroll export, performance period and
     * team board loads go to helper functions that receive this view model, and failures become
     * message text in the state.
     */

    fun generatePayrollReport(monthKey: String) = viewModelScope.launch {
        // A call made while another module is selected returns before touching any counter or
        // state.
        if (_state.value.selectedModule != "REPORTS") return@launch
        payrollReportRequestGeneration += 1
        val requestGeneration = payrollReportRequestGeneration
        val generation = authGeneration
        // Clears any prior export file and messages up front, so an export built from the previous
        // report cannot still be saved once the new one is loading.
        _state.value = _state.value.copy(
            error = null,
            notice = null,
            payrollReportLoading = true,
            payrollExport = null
        )
        runCatching { api.generatePayrollReport(monthKey) }
            .onSuccess { response ->
                // Ignore responses that belong to a newer request or to an earlier sign-in
                if (requestGeneration != payrollReportRequestGeneration || generation != authGeneration) return@onSuccess
                val snapshot = parsePayrollReportResponse(response)
                if (snapshot == null) {
                    _state.value = _state.value.copy(
                        payrollReportLoading = false,
                        error = "Payroll Report response did not contain a generation snapshot"
                    )
                } else {
                    // A snapshot for a different month is reported as an error and not stored, so
                    // the previously shown snapshot stays in place.
                    if (snapshot.monthKey != monthKey) {
                        _state.value = _state.value.copy(
                            payrollReportLoading = false,
                            error = "Payroll Report received data for another month. Please generate again."
                        )
                    } else {
                        // Only a FINAL status gets the validated notice; any other status is shown
                        // as needing review.
                        _state.value = _state.value.copy(
                            payrollReportLoading = false,
                            payrollReport = snapshot,
                            error = null,
                            notice = if (snapshot.status == "FINAL") {
                                "Payroll Report generated and validated"
                            } else {
                                "Payroll Report generated — review required"
                            }
                        )
                    }
                }
            }
            .onFailure { error ->
                if (requestGeneration != payrollReportRequestGeneration || generation != authGeneration) return@onFailure
                // error.message can be null, in which case loading still ends but no error text is
                // shown.
                _state.value = _state.value.copy(
                    payrollReportLoading = false,
                    error = error.message
                )
            }
    }

    fun exportPayrollReport(format: String) = viewModelScope.launch {
        ExportPayrollReportCall(format, this@CsoViewModel)()
    }

    /**
     * Clears the pending export once it has been handled; the notice changes only when saved is
     * true, otherwise the existing notice is kept.
     */
    fun finishPayrollExport(saved: Boolean) {
        _state.value = _state.value.copy(
            payrollExport = null,
            notice = if (saved) "Payroll Report export saved" else _state.value.notice
        )
    }

    fun loadAttendanceCorrections() = viewModelScope.launch {
        val generation = authGeneration
        // Only the sign-in generation guards this load, so overlapping calls apply whichever
        // finishes last. Failures go to handleSessionFailure with the captured generation.
        runCatching { api.attendanceCorrections() }
            .onSuccess {
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(error = null, attendanceCorrections = it)
                }
            }
            .onFailure { handleSessionFailure(it, true, generation) }
    }

    fun loadPerformancePeriod(periodKey: String, force: Boolean = false) = viewModelScope.launch {
        loadPerformancePeriodRequest(force = force, periodKey = periodKey)
    }

    fun loadTeamPerformanceBoard(
        monthKey: String,
        branchId: String? = null,
        evaluatorId: String? = null,
        force: Boolean = false
    ) = viewModelScope.launch {
        loadTeamPerformanceBoardRequest(
            branchId = branchId,
            evaluatorId = evaluatorId,
            monthKey = monthKey,
            force = force,
        )
    }

    fun loadTeamPerformanceInterview(
        interviewId: String,
        onComplete: (TeamPerformanceInterview?) -> Unit = {}
    ) = viewModelScope.launch {
        val authSnapshot = authGeneration
        // Each detail request gets a new number, so only the most recently requested interview can
        // update the selection.
        teamPerformanceDetailGeneration += 1
        val detailGeneration = teamPerformanceDetailGeneration
        _state.value = _state.value.copy(
            teamPerformanceLoading = true,
            teamPerformanceError = null,
            teamPerformanceSyncState = TeamPerformanceSyncState.LOADING
        )
        runCatching { api.teamPerformanceInterview(interviewId) }
            .onSuccess { response ->
                // Ignore responses that belong to a newer detail request or to an earlier sign-in
                if (detailGeneration != teamPerformanceDetailGeneration || authSnapshot != authGeneration) return@onSuccess
                val interview = response.interview
                // Both ok and a non-null interview are required; anything else shows an error and
                // passes null to the caller.
                if (response.ok && interview != null) {
                    _state.value = _state.value.copy(
                        teamPerformanceLoading = false,
                        teamPerformanceInterview = interview,
                        teamPerformanceError = null,
                        teamPerformanceSyncState = TeamPerformanceSyncState.IDLE
                    )
                    // onComplete runs only for a current reply. A superseded or post-sign-in reply
                    // returns early, so that caller's callback is never invoked.
                    onComplete(interview)
                } else {
                    _state.value = _state.value.copy(
                        teamPerformanceLoading = false,
                        teamPerformanceError = "Interview details were not returned by the server.",
                        teamPerformanceSyncState = TeamPerformanceSyncState.ERROR
                    )
                    onComplete(null)
                }
            }
            .onFailure { error ->
                if (detailGeneration != teamPerformanceDetailGeneration || authSnapshot != authGeneration) return@onFailure
                // Uses a fixed message when the exception has none, and still reports null through
                // onComplete.
                _state.value = _state.value.copy(
                    teamPerformanceLoading = false,
                    teamPerformanceError = error.message ?: "Interview details could not be loaded.",
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR
                )
                onComplete(null)
            }
    }

    /*
     * Drives team-performance interview writes and comparisons against CsoApi, and publishes progress,
     * results and errors into one CsoUiState flow. Create and save share the teamPerformanceSaving
     * flag, so only one write runs at a time and a concurrent call gets null straight away. Each
     * coroutine snapshots authGeneration before it calls the server and changes state afterwards only
     * while that snapshot still matches. Comparison loads are keyed by a request string, so a repeated
     * identical request reuses what state already holds instead of calling the server.
     */

    /**
     * Posts a new draft and reports the created interview through onComplete, or null when busy,
     * rejected or failed.
     */
    fun createTeamPerformanceInterview(
        request: TeamPerformanceCreateRequest,
        onComplete: (TeamPerformanceInterview?) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            // Refuses to overlap with another create or save, both of which set this same flag
            // before calling the server.
            if (_state.value.teamPerformanceSaving) {
                onComplete(null)
                return@launch
            }
            // Results that arrive after the session changed are dropped.
            val generation = authGeneration
            _state.value = _state.value.copy(
                teamPerformanceSaving = true,
                teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
                error = null,
            )
            runCatching {
                api.createTeamPerformanceInterview(request)
            }.onSuccess { response ->
                if (generation == authGeneration) {
                    val interview = response.interview
                    // A response without an exception is not enough; ok must be true and an
                    // interview present, otherwise it becomes an error with a fixed message.
                    if (response.ok && interview != null) {
                        loadedTeamPerformanceRequest = null
                        _state.value = _state.value.copy(
                            teamPerformanceSaving = false,
                            teamPerformanceInterview = interview,
                            teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                            error = null,
                        )
                        onComplete(interview)
                    } else {
                        _state.value = _state.value.copy(
                            teamPerformanceSaving = false,
                            teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                            error = "The server did not create the interview draft.",
                        )
                        onComplete(null)
                    }
                }
            }.onFailure { throwable ->
                if (generation != authGeneration) return@onFailure
                // Uses the exception's own message and falls back to a generic one when it has
                // none.
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    error = throwable.message ?: "The interview draft could not be created.",
                )
                onComplete(null)
            }
        }
    }

    /**
     * Patches the answers and, when complete is true, follows with a completion call; any server
     * error in either step ends in the same onFailure branch.
     */
    fun saveTeamPerformanceInterview(
        interviewId: String,
        revision: Long,
        currentStepKey: String,
        answers: List<TeamPerformanceAnswerWriteRequest>,
        complete: Boolean,
        onComplete: (TeamPerformanceInterview?) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            if (_state.value.teamPerformanceSaving) {
                onComplete(null)
                return@launch
            }
            val generation = authGeneration
            _state.value = _state.value.copy(
                teamPerformanceSaving = true,
                teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
                error = null,
            )
            // Holds the patched draft, so that a failure in the later completion step still leaves
            // the synced draft in state.
            var savedInterview: TeamPerformanceInterview? = null
            runCatching {
                val draft = api.patchTeamPerformanceInterview(
                    interviewId,
                    TeamPerformancePatchRequest(revision, currentStepKey, answers),
                )
                val draftInterview = draft.interview
                if (!draft.ok || draftInterview == null) {
                    // Throwing sends a rejected patch into onFailure together with network errors.
                    throw IllegalArgumentException("The server did not confirm the interview draft.")
                }
                savedInterview = draftInterview
                if (complete) {
                    // Passes the revision the patch returned rather than the caller's revision, so
                    // completion targets the draft just written.
                    val completed = api.completeTeamPerformanceInterview(interviewId, draftInterview.revision)
                    val completedInterview = completed.interview
                    if (!completed.ok || completedInterview == null) {
                        throw IllegalArgumentException("The server did not complete the interview.")
                    }
                    completedInterview
                } else {
                    draftInterview
                }
            }.onSuccess { interview ->
                if (generation == authGeneration) {
                    loadedTeamPerformanceRequest = null
                    _state.value = _state.value.copy(
                        teamPerformanceSaving = false,
                        teamPerformanceInterview = interview,
                        teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                        error = null,
                    )
                    onComplete(interview)
                }
            }.onFailure { throwable ->
                if (generation != authGeneration) return@onFailure
                // Status 409 gets a dedicated message telling the user that the server copy
                // changed and the interview must be reopened before retrying.
                val conflict = throwable as? CsoApiException
                val message = if (conflict?.status == 409) {
                    "This draft changed on the server. Your local edits remain on screen, but were not saved. Reopen the interview before retrying."
                } else {
                    throwable.message ?: "The interview was not saved."
                }
                // When the patch succeeded but completion failed, the partial-success message
                // replaces the other messages; when the patch itself failed, the interview already
                // in state is kept.
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceInterview = savedInterview ?: _state.value.teamPerformanceInterview,
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    error = if (savedInterview != null && complete) {
                        "Draft synced, but completion failed: ${throwable.message ?: "server error"}"
                    } else {
                        message
                    },
                )
                onComplete(null)
            }
        }
    }

    /**
     * Loads a comparison for one person; the two-or-three id rule and the stale-reply checks live
     * in loadTeamPerformanceCompareRequest.
     */
    fun loadTeamPerformanceCompare(
        personId: String,
        interviewIds: List<String>,
        onComplete: (TeamPerformanceCompareResponse?) -> Unit = {},
    ): Job = viewModelScope.launch {
        loadTeamPerformanceCompareRequest(interviewIds, personId, onComplete)
    }

    /*
     * Saves team performance conclusions and loads operation evaluation snapshots through CsoApi,
     * keeping all screen data in one MutableStateFlow of CsoUiState. Each call launches in
     * viewModelScope and marks the state as busy. It records authGeneration before the request, and
     * when the request ends it ignores the result if that value has changed. Otherwise it writes a new
     * copy of the state with the outcome.
     */

    fun saveTeamPerformanceConclusion(
        request: TeamPerformanceConclusionWriteRequest,
        onComplete: (Boolean) -> Unit,
    ) = viewModelScope.launch {
        // Captured before the suspending API call so the handlers below can tell whether the auth
        // session changed while it ran.
        val generation = authGeneration
        _state.value = _state.value.copy(
            teamPerformanceSaving = true,
            teamPerformanceError = null,
            teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
        )
        runCatching { api.saveTeamPerformanceConclusion(request) }
            .onSuccess { response ->
                // Results that arrive after the auth session changed are dropped.
                if (generation != authGeneration) return@onSuccess
                val conclusion = response.conclusion
                // A call that returns normally but has ok false or no conclusion is treated as a
                // failure, and onComplete gets false.
                if (!response.ok || conclusion == null) {
                    _state.value = _state.value.copy(
                        teamPerformanceSaving = false,
                        teamPerformanceError = "The CEO conclusion was not confirmed by the server.",
                        teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    )
                    onComplete(false)
                    return@onSuccess
                }
                val current = _state.value.teamPerformanceCompare?.conclusion
                // The saved item replaces any item with the same stepKey and is appended at the
                // end, so items A, B plus a saved B' gives A, B'.
                val updated = TeamPerformanceConclusion(
                    personId = request.personId,
                    monthKey = request.monthKey,
                    items = (current?.items ?: emptyList())
                        .filterNot { it.stepKey == conclusion.stepKey } + conclusion,
                )
                _state.value = _state.value.copy(
                    teamPerformanceCompare = _state.value.teamPerformanceCompare?.copy(conclusion = updated),
                    teamPerformanceSaving = false,
                    teamPerformanceError = null,
                    teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                )
                onComplete(true)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceError = error.message ?: "The CEO conclusion was not saved.",
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                )
                onComplete(false)
            }
    }

    fun loadOperationEvaluations(periodKey: String) = viewModelScope.launch {
        // Returns before touching loading or error unless the operation evaluation module is
        // selected.
        if (_state.value.selectedModule != "OPERATION_EVALUATION") return@launch
        val generation = authGeneration
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.operationEvaluationsSnapshot(periodKey) }
            .onSuccess { snapshot ->
                if (generation != authGeneration) return@onSuccess
                mergeTargetedModules(snapshot)
                _state.value = _state.value.copy(
                    loading = false,
                )
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message,
                )
            }
    }

    /*
     * Drives the staff screens from one shared UI state flow. Each public method launches a coroutine
     * in viewModelScope, calls the API and hands the returned snapshot to mergeTargetedModules. The
     * generation read at launch is compared with authGeneration before any result touches state, so
     * replies that land after it changes are dropped. Fines months are loaded through FinesMonthCall. The
     * refresh methods only fetch while their module is selected.
     */

  fun saveOperationEvaluation(personId: String, evaluationDate: String, fields: JsonObject, periodKey: String) = viewModelScope.launch {
    val generation = authGeneration
    _state.value = _state.value.copy(loading = true, error = null)
    runCatching {
      // Save and re-fetch share one runCatching, so a failed save skips the snapshot and both
      // errors take the same path.
      api.saveOperationEvaluation(personId, evaluationDate, fields)
      api.operationEvaluationsSnapshot(periodKey)
    }.onSuccess { snapshot ->
      if (generation == authGeneration) {
        mergeTargetedModules(snapshot)
        _state.value = _state.value.copy(loading = false, notice = "Evaluation saved with server timestamp")
      }
    }.onFailure { if (generation == authGeneration) _state.value = _state.value.copy(loading = false, error = it.message) }
  }

  fun loadFinesMonth(monthKey: String, force: Boolean = false) = viewModelScope.launch {
    FinesMonthCall(this@CsoViewModel, monthKey, force)()
  }

  fun refreshRoster() = viewModelScope.launch {
    // Any other module returns silently, with no request and no state change.
    if (_state.value.selectedModule !in setOf("ROSTER", "ROSTER_BOARD", "SHIFT_PLANNER", "MY_ROSTER", "SHIFT_REPORT", "SHIFTS")) return@launch
    val generation = authGeneration
    // SHIFT_REPORT maps to "report", while ROSTER, SHIFT_PLANNER and SHIFTS pass a null scope.
    val scope = when (_state.value.selectedModule) { "ROSTER_BOARD" -> "board"; "SHIFT_REPORT" -> "report"; "MY_ROSTER" -> "my"; else -> null }
    // Failures go to handleSessionFailure, not into the error field directly.
    runCatching { api.rosterSnapshot(scope) }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }

  fun refreshShifts() = viewModelScope.launch {
    if (_state.value.selectedModule != "SHIFTS") return@launch
    val generation = authGeneration
    runCatching { api.shiftsSnapshot() }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }

  fun refreshHr() = viewModelScope.launch {
    if (_state.value.selectedModule != "HR") return@launch
    val generation = authGeneration
    runCatching { api.hrSnapshot() }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }

    /*
     * Keeps the staff screen's state in one MutableStateFlow and runs each API call in viewModelScope,
     * copying the results into that state. QR loading has its own loading and error flags, while the
     * correction flow uses the shared loading, error and notice fields. Results of a correction
     * are applied only if authGeneration is unchanged.
     */

    fun loadDynamicQr() = viewModelScope.launch {
        // A load already in flight makes this call return without sending a second request.
        if (_state.value.dynamicQrLoading) return@launch
        _state.update { it.copy(dynamicQrLoading = true, dynamicQrError = null) }
        runCatching { api.dynamicWorkQr() }
            .onSuccess { response ->
                val qr = response["qr"] as? JsonObject
                // A reply without an object under "qr" saves nothing and keeps the current
                // dynamicQr, but still clears the loading flag and errors.
                qr?.let { dynamicQrStore.save(it) }
                _state.update {
                    it.copy(
                        error = null,
                        dynamicQr = qr ?: it.dynamicQr,
                        dynamicQrLoading = false,
                        dynamicQrError = null
                    )
                }
            }
            .onFailure { error -> _state.update { it.copy(dynamicQrLoading = false, dynamicQrError = error.message ?: "QR bundle refresh failed") } }
    }

    fun saveAttendanceDay(personId: String, monthKey: String, day: Int, status: String, note: String) = viewModelScope.launch {
        mutate("Attendance day saved") {
            saveAttendanceDayRequest(personId, monthKey, day, status, note)
        }
    }

    fun createAttendanceCorrection(
        eventId: String,
        checkInAtMs: Long,
        breakStartAtMs: Long?,
        breakEndAtMs: Long?,
        checkOutAtMs: Long,
        reason: String,
        confirmationSource: String,
        monthKey: String
    ) = viewModelScope.launch {
        val generation = authGeneration
        _state.update { it.copy(loading = true, error = null, notice = null) }
        runCatching {
            api.createAttendanceCorrection(
                AttendanceCorrectionWriteRequest(
                    eventId,
                    checkInAtMs,
                    breakStartAtMs,
                    breakEndAtMs,
                    checkOutAtMs,
                    reason,
                    confirmationSource
                )
            )
            // These reads run only after the write returns, one after another; an exception from
            // any of the three calls goes to onFailure.
            api.attendanceCorrections() to api.attendanceMonth(monthKey)
        }
            .onSuccess { (corrections, attendance) ->
                // Results from a previous sign-in session are dropped.
                if (generation == authGeneration) {
                    // Returned modules are merged by key over the current ones, so {a:1, b:2} plus
                    // {b:3} gives {a:1, b:3}; a missing or non-object "modules" leaves them
                    // unchanged.
                    val modules = attendance["modules"] as? JsonObject
                    _state.update {
                        it.copy(
                            modules = if (modules != null) JsonObject(it.modules + modules) else it.modules,
                            attendanceCorrections = corrections,
                            loading = false,
                            notice = "CHECK-OUT correction saved"
                        )
                    }
                }
            }
            .onFailure { error ->
                if (generation == authGeneration) {
                    // The message stays null from the start of the call, so only error reports the
                    // failure.
                    _state.update {
                        it.copy(
                            loading = false,
                            error = error.message
                        )
                    }
                }
            }
    }

    /*
     * Runs staff attendance and roster actions as coroutines in viewModelScope and publishes the
     * results through one MutableStateFlow of CsoUiState. Each action copies the current state to set
     * a progress flag, calls CsoApi inside runCatching, then copies the state again with either the
     * data and a notice or the throwable's message as the error. Every action records
     * authGeneration when it starts, and its success and failure handlers return without touching the
     * state if that value has changed since.
     */

    fun saveAttendanceTimelineCorrection(
        personId: String,
        dateKey: String,
        events: List<AttendanceTimelineEventWriteRequest>,
        reason: String,
        confirmationSource: String,
        deleteShift: Boolean,
        monthKey: String,
    ) = viewModelScope.launch {
        val generation = authGeneration
        // Clears the previous error and status so only this action's outcome is shown.
        _state.value = _state.value.copy(loading = true, error = null, notice = null)
        runCatching {
            api.saveAttendanceTimelineCorrection(
                AttendanceTimelineCorrectionWriteRequest(
                    personId = personId,
                    dateKey = dateKey,
                    events = events,
                    reason = reason,
                    confirmationSource = confirmationSource,
                    deleteShift = deleteShift,
                ),
            )
            // The refresh runs only after the save returns, and inside the same runCatching, so a
            // failed refresh is reported as an error even though the save call already completed.
            val corrections = api.attendanceCorrections()
            val attendance = api.attendanceMonth(monthKey)
            corrections to attendance
        }.onSuccess { (corrections, attendance) ->
            // Results that arrive after the login changed are ignored.
            if (generation != authGeneration) return@launch
            // The new modules are merged over the old ones, with new keys taking precedence:
            // existing {a:1, b:2} plus returned {b:3} gives {a:1, b:3}. If "modules" is missing or
            // is not an object, the old modules stay.
            _state.value = _state.value.copy(
                attendanceCorrections = corrections,
                modules = (attendance["modules"] as? JsonObject)?.let { moduleJson ->
                    JsonObject(_state.value.modules + moduleJson)
                } ?: _state.value.modules,
                loading = false,
                notice = if (deleteShift) {
                    "Entire shift deleted with audit record"
                } else {
                    "Shift timeline saved with audit record"
                },
            )
            persistCurrentSession()
        }.onFailure { throwable ->
            if (generation != authGeneration) return@launch
            _state.value = _state.value.copy(
                loading = false,
                error = throwable.message,
            )
        }
    }

    fun managerAssistedCheckIn(request: ManagerAssistedCheckInRequest) = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(
            error = null,
            notice = null,
            managerCheckInResult = null,
            managerCheckInInFlight = true,
        )
        runCatching { api.managerAssistedCheckIn(request) }
            .onSuccess { response ->
                if (generation != authGeneration) return@launch
                // Matches both a JSON boolean true and the string "true", since both have the
                // content "true".
                val already = response["alreadyApplied"]?.jsonPrimitive?.contentOrNull == "true"
                _state.value = _state.value.copy(
                    notice = if (already) {
                        "Already saved — no duplicate attendance record was created"
                    } else if ((response["action"]?.jsonPrimitive?.contentOrNull ?: request.action) == "check_out") {
                        "Check-out saved with manager NFC confirmation"
                    } else {
                        "Check-in saved with manager NFC confirmation"
                    },
                    error = null,
                    managerCheckInResult = response,
                    managerCheckInInFlight = false,
                )
            }
            .onFailure { throwable ->
                if (generation != authGeneration) return@launch
                // The response from any earlier call is left cleared.
                _state.value = _state.value.copy(
                    managerCheckInInFlight = false,
                    error = throwable.message,
                )
            }
    }

    fun saveRoster(item: RosterWriteRequest) = viewModelScope.launch {
        // Holding the lock across the whole save means a second call waits until the first one
        // finishes.
        rosterSaveMutex.withLock {
            saveRosterItemsInternal(listOf(item))
        }
    }

    /*
     * Runs staff actions against CsoApi in viewModelScope and writes each outcome into the shared
     * CsoUiState flow it was given. A roster save first merges rows built from the request into the
     * "roster" module. It then merges the rows the server returns, or restores the earlier modules if
     * the call fails. A mutex runs roster saves one at a time, and authGeneration stops late responses
     * from being applied.
     */

    fun saveRosterItems(items: List<RosterWriteRequest>, onResult: ((Boolean) -> Unit)?) = viewModelScope.launch {
        // The lock is held for the whole save, so each save takes its rollback snapshot only after
        // the previous save has finished.
        rosterSaveMutex.withLock { saveRosterItemsInternal(items, onResult) }
    }
    fun updateAccess(username: String, view: List<String>, edit: List<String>) = viewModelScope.launch {
        mutate("Access saved") { api.updateAccess(username, view, edit) }
    }

    fun loadPasswordAccounts() = viewModelScope.launch {
        // With no signed-in user, or one that canManagePasswords rejects, nothing is requested and
        // the state stays as it was.
        val caller = _state.value.user ?: return@launch
        if (!canManagePasswords(caller)) return@launch
        _state.value = _state.value.copy(
            passwordAccountsLoading = true,
            error = null,
        )
        runCatching { api.passwordAccounts() }
            .onSuccess { payload ->
                val accounts = (payload["accounts"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                _state.value = _state.value.copy(
                    passwordAccounts = accounts,
                    passwordAccountsLoading = false,
                )
            }
            .onFailure { err ->
                _state.value = _state.value.copy(
                    passwordAccountsLoading = false,
                    error = err.message ?: "Could not load staff accounts",
                )
            }
    }

    private suspend fun saveRosterItemsInternal(items: List<RosterWriteRequest>, onResult: ((Boolean) -> Unit)? = null) {
        // An empty batch reports success without touching the state or the API.
        if (items.isEmpty()) {
            onResult?.invoke(true)
            return
        }
        // Read before the suspending call, so it reflects the generation at the start of this
        // save.
        val gen = authGeneration
        // This snapshot is what the failure path restores, removing the optimistic rows.
        val current = _state.value.modules
        val optimistic = items.map { item ->
            JsonObject(buildMap {
                put("id", JsonPrimitive(item.id))
                put("view", JsonPrimitive(item.view))
                put("label", JsonPrimitive(item.label))
                put("value", JsonPrimitive(item.value))
                // The "note" key is present only when the request carries a note.
                item.note?.let { put("note", JsonPrimitive(it)) }
            })
        }
        _state.value = _state.value.copy(modules = mergeModuleRows(current, "roster", optimistic), loading = false, notice = "Saving…", error = null)
        runCatching { api.saveRosterItems(items) }
            .onSuccess { result ->
                if (gen != authGeneration) { onResult?.invoke(false); return }
                val saved = (result["rosterItems"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
                _state.value = _state.value.copy(
                    modules = mergeModuleRows(_state.value.modules, "roster", saved),
                    loading = false,
                    notice = "Shift plan saved",
                )
                onResult?.invoke(true)
            }.onFailure { err ->
                if (gen == authGeneration) {
                    // The state is rolled back only if the generation is unchanged, but the caller
                    // is told false either way.
                    _state.value = _state.value.copy(modules = current, loading = false, notice = null, error = err.message)
                }
                onResult?.invoke(false)
            }
    }

    /*
     * Runs staff admin actions (password resets, saving roles, DSC rules and HR data, adding or
     * updating employees with documents) as coroutines in viewModelScope, returning each Job so
     * callers can wait for or cancel it. Every action reads and replaces one CsoUiState held in
     * _state. Most saves pass a notice text and an api call to mutate, while the password reset does
     * its own checks and manages the reset flag and messages itself.
     */

    fun resetTeamPassword(username: String, newPassword: String): Job {
        return viewModelScope.launch {
            // With no signed-in user the job ends quietly and leaves state unchanged.
            val current = _state.value.user ?: return@launch
            // For example " Alice " becomes "alice", and that form is both sent and shown in the
            // notice.
            val cleanUsername = username.trim().lowercase()
            // Access is checked before input, so a user without rights sees the access error even
            // for blank input.
            if (!canManagePasswords(current)) {
                _state.value = _state.value.copy(error = "Management access is required")
                return@launch
            }
            // The password is not trimmed, so a whitespace-only password passes this check.
            if (cleanUsername.isBlank() || newPassword.isEmpty()) {
                _state.value = _state.value.copy(error = "Enter a password")
                return@launch
            }
            // Clears earlier messages before the call so stale text is not shown during the save.
            _state.value = _state.value.copy(passwordResetInFlight = true, error = null, notice = null)
            try {
                api.resetPassword(cleanUsername, newPassword)
                _state.value = _state.value.copy(passwordResetInFlight = false, notice = "Password updated for $cleanUsername")
                // The account list reloads only after a successful reset, once saving is already
                // false.
                loadPasswordAccounts()
            } catch (e: Throwable) {
                // A failure without a message falls back to the fixed text, and saving is always
                // reset.
                _state.value = _state.value.copy(passwordResetInFlight = false, error = e.message ?: "Could not update password")
            }
        }
    }

    fun saveSetupRoles(roles: Map<String, String>, onSuccess: () -> Unit = {}): Job {
        return viewModelScope.launch {
            mutate(notice = "Company roles saved", onSuccess = onSuccess) { api.saveSetupRoles(roles) }
        }
    }

    fun saveDscRules(rules: JsonObject): Job {
        return viewModelScope.launch {
            mutate(notice = "DSC rules saved") { saveDscRulesRequest(rules) }
        }
    }

    fun saveHrFields(personId: String, fields: Map<String, String>): Job {
        return viewModelScope.launch {
            mutate(notice = "HR details saved") { saveHrFieldsStep(api, personId, fields) }
        }
    }

    fun saveHrAccess(personId: String, blocked: Boolean): Job {
        return viewModelScope.launch {
            mutate(notice = if (blocked) "Employee access blocked" else "Employee access restored") { saveHrAccessStep(api, personId, blocked) }
        }
    }

    fun upsertHrEmployee(
        employee: HrEmployeeUpsertRequest,
        documents: List<PendingUpload>,
        account: HrEmployeeAccountRequest? = null,
        onEmployeeCreated: (String) -> Unit = {},
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            // A request without an id creates a new employee record.
            val message = if (employee.id == null) "Employee added" else "Employee updated"
            mutate(
                notice = message,
                onSuccess = onSuccess,
                onFailure = onFailure,
                block = {
                    val result = api.upsertHrEmployee(employee, account)
                    val personId = result["id"]?.jsonPrimitive?.content?.ifBlank { null }
                    if (personId != null) onEmployeeCreated(personId)
                    documents.forEach { document ->
                        api.uploadHrEmployeeDocument(
                            personId = personId ?: employee.id.orEmpty(),
                            fileName = document.fileName,
                            mimeType = document.mimeType,
                            dataUrl = document.dataUrl,
                            category = document.key,
                        )
                    }
                    result
                },
            )
        }
    }

    /*
     * Runs staff HR and feedback actions, each launched as a coroutine in viewModelScope and handed to
     * mutate with a label plus a request block. The returned Job lets callers wait on or cancel the
     * action. The two feedback actions also map mutate's onSuccess and onFailure into a single Boolean
     * onComplete callback.
     */
    // Staff actions that save, upload, archive and delete HR records and save
    // feedback sessions, each run through the shared mutate step.

    /**
     * The launch is tied to viewModelScope, so an action still running when the ViewModel is
     * cleared is cancelled with it.
     */
    fun saveHrEmployeeAccount(
        personId: String,
        username: String,
        password: String,
    ): Job = viewModelScope.launch {
        mutate("Employee account saved") {
            saveHrEmployeeAccountStep(api, personId, username, password)
        }
    }

    fun uploadHrDocument(
        personId: String,
        document: PendingUpload,
    ): Job = viewModelScope.launch {
        mutate("HR document uploaded") {
            api.uploadHrEmployeeDocument(personId, document.fileName, document.mimeType, document.dataUrl, document.key)
            api.hrSnapshot()
        }
    }

    fun archiveHrEmployee(
        personId: String,
    ): Job = viewModelScope.launch {
        mutate("Employee archived") {
            archiveHrEmployeeCall(this@CsoViewModel, personId)
        }
    }

    fun deleteHrEmployee(
        personId: String,
        ceoPassword: String,
    ): Job = viewModelScope.launch {
        mutate("Employee deleted") {
            deleteHrEmployeeCall(this@CsoViewModel, personId, ceoPassword)
        }
    }

    /**
     * This path confirms the deletion with the tag serial and tag key in place of the CEO password
     * used by deleteHrEmployee.
     */
    fun deleteHrEmployeeWithNfc(
        personId: String,
        tagSerial: String,
        tagKey: String,
    ): Job = viewModelScope.launch {
        mutate("Employee deleted after NFC confirmation") {
            DeleteHrEmployeeWithNfcCall(this@CsoViewModel, personId, tagSerial, tagKey)()
        }
    }

    /**
     * onComplete gets true through onSuccess and false through onFailure. Its default does
     * nothing, and audioBytes defaults to null.
     */
    fun saveFeedbackSession(
        personId: String,
        sessionId: String,
        title: String,
        transcript: String,
        periodKey: String,
        audioBytes: ByteArray? = null,
        onComplete: (Boolean) -> Unit = {},
    ): Job = viewModelScope.launch {
        mutate(
            "1:1 feedback session saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            // The request takes sessionId before personId, the reverse of this method's
            // parameters, so keep that order when editing.
            saveFeedbackSessionStep(api, sessionId, personId, title, transcript, periodKey, audioBytes)
        }
    }

    /**
     * Reports its outcome through onComplete with the same true and false mapping as
     * saveFeedbackSession.
     */
    fun uploadFeedbackAudio(
        personId: String,
        sessionId: String,
        upload: PendingUpload,
        periodKey: String,
        onComplete: (Boolean) -> Unit = {},
    ): Job = viewModelScope.launch {
        mutate(
            "Feedback audio uploaded",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            api.uploadFeedbackAudio(personId, sessionId, upload.fileName, upload.mimeType, upload.bytes)
            api.performancePeriod(periodKey)
        }
    }

    /*
     * Saves staff records through CsoApi, each inside a mutate call launched on viewModelScope, and
     * then calls the matching api read so the block ends on fresh data. loadSocialSummary writes
     * social data or an error message into the state.
     */

    fun saveQualityItems(
        personId: String,
        items: List<QualityWriteRequest>,
        monthKey: String?,
        onComplete: (Boolean) -> Unit,
    ) = viewModelScope.launch {
        mutate(
            notice = "Quality Score saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            saveQualityItemsStep(api, monthKey, items, personId)
        }
    }

    fun saveEvaluations(personId: String, values: Map<String, String>, periodKey: String) = viewModelScope.launch {
        mutate(notice = "Personal evaluation saved") {
            saveEvaluationsRequest(values, periodKey, personId)
        }
    }

    fun saveEvaluationSession(
        request: EvaluationSessionWriteRequest,
        onComplete: (Boolean) -> Unit = {},
    ) = viewModelScope.launch {
        mutate(
            notice = "Personal evaluation saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            saveEvaluationSessionRequest(request)
        }
    }

    fun saveShift(item: ShiftWriteRequest) = viewModelScope.launch {
        mutate(notice = "Shift saved") {
            api.saveShift(item)
            api.shiftsSnapshot()
        }
    }

    fun saveMarketingTask(item: MarketingWriteRequest, onSuccess: () -> Unit = {}) = viewModelScope.launch {
        mutate(notice = "Marketing task saved", onSuccess = onSuccess) {
            api.saveMarketingTask(item)
            api.marketingTasks()
        }
    }

    fun loadSocialSummary() = viewModelScope.launch {
        // On failure only the error is set, and social keeps its old value. On success the error
        // is cleared, and social becomes null if the "social" field is not a JSON object.
        runCatching { api.socialSummary() }
            .onSuccess { s ->
                // The response wraps the summary in its "social" field
                _state.value = _state.value.copy(error = null, socialSummary = s["social"] as? JsonObject)
            }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

    /*
     * Holds screen state in one MutableStateFlow and runs each staff action as a coroutine that calls
     * CsoApi. Writing actions set loading around the request, then record either a success message
     * or the exception text. Social actions reload the summary after success. Loading library documents
     * runs only when the user's nav includes "LIBRARY", and stores them under the "library" key of
     * modules.
     */

    fun runSocialIngestion() = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.runSocialIngestion() }
            .onSuccess {
                _state.value = _state.value.copy(
                    loading = false,
                    notice = "Social Media Engine collection completed",
                    socialSummary = it["social"] as? JsonObject ?: _state.value.socialSummary
                )
                // The summary is reloaded only on success, so after a failure the shown summary is
                // left as it was.
                loadSocialSummary()
            }
            .onFailure { _state.value = _state.value.copy(loading = false, error = it.message) }
    }

    fun saveSocialSources(sources: List<JsonObject>) = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.saveSocialSources(sources) }
            .onSuccess {
                _state.value = _state.value.copy(loading = false, notice = "Social media sources saved")
                loadSocialSummary()
            }
            .onFailure { _state.value = _state.value.copy(loading = false, error = it.message) }
    }

    fun saveFinanceRecord(item: FinanceWriteRequest, onSuccess: () -> Unit = {}) = viewModelScope.launch {
        mutate("Finance record saved", onSuccess) { saveFinanceRecordStep(api, item) }
    }

    fun askLibraryQuestion(question: String) = viewModelScope.launch {
        askLibraryQuestion(this@CsoViewModel, question)
    }

    fun loadLibraryDocuments(language: String = "kha") = viewModelScope.launch {
        // Only users whose navigation includes the library may load its documents
        if (_state.value.user == null || !_state.value.user?.nav.orEmpty().contains("LIBRARY")) return@launch
        runCatching { api.libraryDocuments(language) }
            .onSuccess { response ->
                val documents = response["library"] as? JsonArray ?: return@onSuccess
                _state.value = _state.value.copy(modules = JsonObject(_state.value.modules.toMutableMap().apply {
                    put("library", documents)
                }), error = null)
            }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

    /*
     * Loads a training-media manifest for users whose navigation includes LIBRARY, keeping progress
     * and errors in the state flow and dropping responses that a newer load or a change of signed-in
     * user has superseded, as tracked by two generation counters. Bitmaps for manifest assets are
     * fetched through the shared semaphore, decoded off the main thread and kept in a byte-bounded
     * LRU cache keyed by asset hash and clamped size; a new manifest revision empties that cache.
     * Organization values are saved through the shared mutate helper.
     */
    fun loadTrainingMediaManifest(language: String, force: Boolean = false) = viewModelScope.launch {
        if (_state.value.user?.nav?.contains("LIBRARY") != true) return@launch
        // While a load is in flight, even a forced reload returns here without starting a second
        // request.
        if (_state.value.trainingMediaLoading) return@launch
        if (!force && _state.value.trainingMediaManifest != null) return@launch
        // Each call takes a new generation, so any later call makes this one's result stale;
        // ownerGeneration records the sign-in generation at request time.
        val generation = ++trainingMediaManifestGeneration
        val ownerGeneration = authGeneration
        _state.value = _state.value.copy(trainingMediaLoading = true, trainingMediaError = null)
        runCatching { api.trainingMediaManifest(language) }.onSuccess { response ->
            // Drop results superseded by a newer request or a change of signed-in user.
            if (generation != trainingMediaManifestGeneration || ownerGeneration != authGeneration) {
                return@onSuccess
            }
            val media = response.media
            // A missing catalogue, any schema version other than 1, or an empty poster list all
            // count as unavailable.
            if (!response.ok || media == null || media.schemaVersion != 1 || media.posters.isEmpty()) {
                _state.value = _state.value.copy(
                    trainingMediaLoading = false,
                    trainingMediaError = "Training media catalogue is unavailable.",
                )
            } else {
                val previousRevision = _state.value.trainingMediaManifest?.revision
                // Cached bitmaps survive a forced reload of the same revision; the first load sees
                // a null revision and evicts an already empty cache.
                if (previousRevision != media.revision) trainingMediaBitmaps.evictAll()
                _state.value = _state.value.copy(
                    trainingMediaManifest = media,
                    trainingMediaLoading = false,
                    trainingMediaError = null,
                )
            }
        }.onFailure {
            if (generation != trainingMediaManifestGeneration || ownerGeneration != authGeneration) {
                return@onFailure
            }
            _state.value = _state.value.copy(
                trainingMediaLoading = false,
                trainingMediaError = "Training images require an internet connection.",
            )
        }
    }

    suspend fun trainingMediaBitmap(asset: TrainingMediaAsset, maxDimension: Int): Bitmap? {
        // A request for 100 becomes 240 and one for 2000 becomes 1600, and each size of an asset
        // gets its own cache entry.
        val dimension = maxDimension.coerceIn(240, 1600)
        val key = "${asset.sha256}:$dimension"
        trainingMediaBitmaps.get(key)?.let { return it }
        trainingMediaRequests.withPermit {
            // Another request may have filled the cache while waiting for a permit.
            trainingMediaBitmaps.get(key)?.let { return it }
            // If the fetch or decode throws, the exception reaches the caller and nothing is
            // cached.
            val bytes = api.trainingMedia(asset)
            val bitmap = withContext(Dispatchers.Default) {
                decodeTrainingMediaBitmap(bytes, dimension)
            }
            trainingMediaBitmaps.put(key, bitmap)
            return bitmap
        }
    }

    fun saveOrganizationValues(mission: String, vision: String, principles: List<String>) = viewModelScope.launch {
        mutate("Organization values saved") { saveOrganizationValuesStep(api, mission, vision, principles) }
    }

    /*
     * Holds the staff screen's UI state in one MutableStateFlow and changes it only by copying that
     * state with new fields. Security audit lists load only for users whose nav includes "SECURITY".
     * Binary files are fetched into the state and then cleared from it. Write actions go through
     * mutate, which shows a notice and merges returned modules into the state.
     */

    fun loadSecurityAudits() = viewModelScope.launch {
        // Returns quietly when there is no user or nav lacks "SECURITY", so neither error nor
        // lists change.
        if (_state.value.user?.nav?.contains("SECURITY") != true) return@launch
        runCatching {
            // Both requests run one after the other; if either throws, both lists keep their old
            // values and only error is set.
            api.screenshotAttempts() to api.loginAttempts()
        }
            .onSuccess { (screenshots, logins) ->
                _state.value = _state.value.copy(
                    error = null,
                    screenshotAttempts = (screenshots["attempts"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(),
                    loginAttempts = (logins["attempts"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(),
                )
            }
            .onFailure { error ->
                _state.value = _state.value.copy(error = error.message)
            }
    }

    fun clearScreenshotAttempts() = viewModelScope.launch {
        mutate("Screenshot attempts cleared") { clearScreenshotAttemptsCall(this@CsoViewModel) }
        // mutate catches failures, so the reload runs after the clear whether it succeeded or not.
        loadSecurityAudits()
    }

    fun openSecureBinary(path: String, fileName: String, contentType: String) = viewModelScope.launch {
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.secureBinary(path, fileName, contentType) }
            .onSuccess { file ->
                _state.value = _state.value.copy(loading = false, secureBinary = file)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(loading = false, error = error.message)
            }
    }

    /**
     * Only secureBinary is reset; any error or loading flag stays as it is.
     */
    fun closeSecureBinary() {
        _state.value = _state.value.copy(secureBinary = null)
    }

    private suspend fun mutate(
        notice: String,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        block: suspend () -> JsonObject,
    ) {
        // The generation is read before the request so a later comparison can detect a session
        // change.
        val generation = authGeneration
        _state.value = _state.value.copy(loading = true, error = null, notice = null)
        runCatching { block() }
            .onSuccess { response ->
                // Ignore results that arrive after the signed-in session has changed.
                if (generation != authGeneration) return@onSuccess
                // Returned keys override existing ones: modules {a:1,b:2} plus incoming {b:3}
                // gives {a:1,b:3}.
                val nextModules = response["modules"]?.jsonObject?.let { incoming ->
                    JsonObject(_state.value.modules + incoming)
                } ?: _state.value.modules
                _state.value = _state.value.copy(
                    loading = false,
                    notice = notice,
                    modules = nextModules,
                )
                onSuccess()
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(loading = false, error = error.message)
                onFailure(error)
            }
    }

    /*
     * Keeps the UI state in one MutableStateFlow and runs session checks and ticket mutations through
     * an API built on the shared session snapshot store. Ticket mutations are deduplicated per id by
     * an in-flight set. Async session results are checked against an auth generation counter, so
     * results from an earlier sign-in never touch newer state. Only a second 401, seen after
     * re-verification, signs the user out.
     */

    private suspend fun mutateTicket(
        ticketId: String,
        notice: String,
        onSuccess: () -> Unit = {},
        block: suspend () -> JsonObject
    ) {
        // A second call for a ticket that is still pending returns without running block, so a
        // double tap sends one request.
        if (ticketId in _state.value.ticketMutationInFlightIds) return
        _state.value = _state.value.copy(ticketMutationInFlightIds = _state.value.ticketMutationInFlightIds + ticketId)
        try {
            mutate(notice, onSuccess, block = block)
        } finally {
            // Runs even when mutate throws, so the id never stays locked.
            _state.value = _state.value.copy(ticketMutationInFlightIds = _state.value.ticketMutationInFlightIds - ticketId)
        }
    }

    private fun mergeTargetedModules(response: JsonObject) {
        // Keys from the response win over same-named existing modules; a response without modules
        // leaves state and error untouched.
        response["modules"]?.jsonObject?.let { modules ->
            _state.value = _state.value.copy(modules = JsonObject(_state.value.modules + modules), error = null)
        }
    }

    private suspend fun handleSessionFailure(error: Throwable, showError: Boolean, generation: Long = authGeneration) {
        if (generation != authGeneration) return
        // For any non-401 error, loading is cleared, and the message replaces error only when
        // showError is set.
        if (error !is CsoApiException || error.status != 401) {
            _state.value = _state.value.copy(
                loading = false,
                error = if (showError) error.message else _state.value.error
            )
            return
        }
        // On a 401, wait briefly and re-verify the session before signing out.
        delay(600)
        // Checked again after the delay because a sign-out may have happened while waiting.
        if (generation != authGeneration) return
        val recovered = runCatching { api.me() }
        recovered.getOrNull()?.let { current ->
            if (generation == authGeneration) applySession(current)
        }
        recovered.exceptionOrNull()?.let { verificationError ->
            if (generation == authGeneration) {
                if (verificationError is CsoApiException && verificationError.status == 401) {
                    // Raised before clearing so callbacks from the old session are discarded.
                    authGeneration += 1
                    sessionSnapshotStore.clear()
                    resetRuntimeState()
                    disconnectTriChat()
                    _state.value = signedOutState(_state.value, error = "Session expired. Sign in again.")
                } else {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = if (showError) {
                            verificationError.message ?: "Connection failed. Your session is still preserved."
                        } else _state.value.error
                    )
                }
            }
        }
    }

    private fun restoreCachedSession(username: String?) {
        startPendingWorkScanSync()
        val generation = authGeneration
        viewModelScope.launch {
            // The result is applied only if the server user matches the cached username, ignoring
            // case.
            runCatching { api.me() }
                .onSuccess { current ->
                    if (generation == authGeneration && current.user.username.equals(username, true)) applySession(current)
                }
                .onFailure { error ->
                    if (generation != authGeneration) return@onFailure
                    if (error is CsoApiException && error.status == 401) {
                        handleSessionFailure(error, showError = false, generation = generation)
                    } else {
                        // Other failures keep the cached session in offline mode and keep any
                        // existing sync message.
                        _state.value = _state.value.copy(
                            loading = false,
                            attendanceSyncMessage = _state.value.attendanceSyncMessage
                                ?: "Offline-ready cached session. Server verification will retry automatically.",
                            usingCachedSession = true
                        )
                    }
                }
        }
    }

    /*
     * Work scans are queued per user in an outbox, applied at once to the attendance shown on screen,
     * and later replayed to the server in order. A mutex lets only one flush walk the queue at a time.
     * Each flush captures authGeneration and stops, or drops results, once that value changes, so
     * responses from an earlier session are never applied. After each accepted scan, live attendance
     * is fetched again, and only the newest such fetch may update state.
     */

    private fun startPendingWorkScanSync() {
        val username = _state.value.user?.username ?: return
        val generation = authGeneration

        viewModelScope.launch {
            // Without the lock, two launches could read the same outbox entries and send one scan
            // twice.
            workScanSyncMutex.withLock {
                flushPendingWorkScans(username, generation)
            }
        }
    }

    private suspend fun flushPendingWorkScans(username: String, generation: Long) {
        if (generation != authGeneration) return

        val pending = workScanOutbox.forUsername(username)
        if (pending.isEmpty()) {
            updatePendingWorkScanStatus(username)
            return
        }

        var lastFailureOverride: String? = null
        for (scan in pending) {
            // Checked again before every scan because the session or user can change while a
            // request is pending; the username match ignores case.
            if (generation != authGeneration || !_state.value.user?.username.equals(username, ignoreCase = true)) return
            var isRejected = false
            val result = runCatching {
                api.workScan(
                    action = scan.action,
                    scanMethod = scan.scanMethod,
                    tagSerialText = scan.tagSerial,
                    clientScanId = scan.clientScanId,
                    occurredAtMs = scan.occurredAtMs,
                    confirmedImmediateAction = scan.confirmedImmediateAction,
                    syncMode = true
                )
            }
            result.onSuccess { response ->
                if (generation == authGeneration) {
                    workScanOutbox.remove(scan.clientScanId)
                    applyWorkScanResponse(response, scan)
                }
            }

            val error = result.exceptionOrNull()
            if (error != null && generation == authGeneration) {
                val status = (error as? CsoApiException)?.status
                // A 404 counts as rejected and the scan is dropped. A 401, 408, 426, 429, a 5xx,
                // or a non-API error (status null, so not in the range) keeps the scan queued for
                // a retry.
                isRejected = status in 400..499 && status !in setOf(401, 408, 426, 429)
                if (isRejected) {
                    workScanOutbox.remove(scan.clientScanId)
                    lastFailureOverride = rejectedWorkScanMessage(error)
                } else if (error is CsoApiException && error.status == 426) {
                    lastFailureOverride = "UPDATE REQUIRED • Attendance remains safely stored on this phone."
                }
                // Read again after a possible removal so the count shown matches the outbox.
                val pendingCount = workScanOutbox.forUsername(username).size
                _state.value = _state.value.copy(
                    pendingAttendanceSyncCount = pendingCount,
                    attendanceSyncMessage = lastFailureOverride ?: pendingSyncMessage(pendingCount),
                    lastWorkScanAction = if (isRejected) null else _state.value.lastWorkScanAction,
                    error = null,
                    workScanInFlight = false
                )
            }

            if (result.isSuccess && generation == authGeneration) {
                // For example, if one fetch takes the value 5 and a later one takes 6 before the
                // first returns, the first result is ignored.
                val requestGeneration = ++liveAttendanceRequestGeneration
                val liveAttendance = runCatching { api.liveAttendance() }.getOrNull()
                if (liveAttendance != null && generation == authGeneration && requestGeneration == liveAttendanceRequestGeneration) {
                    applyLiveAttendance(liveAttendance)
                }
            }

            // A rejected scan leaves the local projection ahead of the server, so restore the server state.
            if (isRejected && generation == authGeneration) {
                // If this fetch fails, the projection is rebuilt from the server base instead.
                runCatching { api.liveAttendance() }
                    .onSuccess { liveAttendance ->
                        if (generation == authGeneration) {
                            applyLiveAttendance(liveAttendance)
                            lastFailureOverride = "NOT ACCEPTED • Server attendance state restored. Scan once only if the requested state is still not shown."
                        }
                    }
                    .onFailure { rebuildAttendanceProjectionFromServerBase() }
            }

            // Stop at the first scan that failed without being rejected, so later scans stay in order.
            if (result.isFailure && !isRejected) break
        }

        // Any override set during the loop, such as the restored-state notice, replaces the usual
        // pending-sync text.
        updatePendingWorkScanStatus(username, lastFailureOverride)
    }

    /**
     * Applies a queued scan to local work hours before the server confirms it. The person id comes
     * from current attendance if it can be resolved, otherwise from the request, otherwise from
     * the username.
     */
    private fun applyQueuedWorkScan(request: QueuedWorkScan) {
        val user = _state.value.user ?: return
        val currentAttendance = _state.value.liveAttendance
            ?: _state.value.modules["attendance"] as? JsonObject
        val personId = currentAttendance?.let { attendancePersonId(it, user) } ?: request.personId ?: user.username
        val workHours = applyQueuedWorkScanToWorkHours(
            current = currentUserWorkHours(currentAttendance),
            action = request.action,
            occurredAtMs = request.occurredAtMs,
            scanMethod = request.scanMethod
        )
        // Both the attendance module and liveAttendance receive the same work hours, so either
        // source shows the scan.
        val modules = mergeAttendanceWorkHours(_state.value.modules, personId, workHours)
        val liveAttendance = mergeAttendancePersonWorkHours(_state.value.liveAttendance, personId, workHours)
        val pendingCount = workScanOutbox.forUsername(user.username).size

        _state.value = _state.value.copy(
            modules = modules,
            liveAttendance = liveAttendance,
            lastWorkScanAction = request.action,
            pendingAttendanceSyncCount = pendingCount,
            attendanceSyncMessage = pendingSyncMessage(pendingCount),
            error = null,
            notice = null,
            workScanInFlight = false
        )
    }

    /*
     * Keeps a server-confirmed copy of the modules map and shows the signed-in user a projection of
     * it, which overlayPendingWorkScans builds from the server attendance plus that user's queued work
     * scans. Live attendance responses and work-scan responses each update serverConfirmedModules
     * first. They then write the overlaid attendance into both state.modules and liveAttendance,
     * refresh attendanceServerTimeMs and persist the confirmed session. The size of the outbox for the current
     * username drives the pending-sync counter and its message. The next scan action is inferred from
     * the user's workHours when none is requested.
     */

    private fun currentUserWorkHours(attendance: JsonObject?): JsonObject? {
        val me = _state.value.user ?: return null
        return attendancePerson(attendance, me)?.get("workHours") as? JsonObject
    }

    private fun attendancePerson(attendance: JsonObject?, me: CsoUser): JsonObject? {
        val people = (attendance?.get("people") as? JsonArray) ?: return null
        // Non-object entries are skipped, and the first person in list order wins. A person
        // matches when any one of these holds, compared case-insensitively: id equals personId, id
        // equals username, username equals username, or name equals name.
        return people.mapNotNull { it as? JsonObject }.firstOrNull { person ->
            person["id"]?.jsonPrimitive?.contentOrNull.equals(me.personId, ignoreCase = true) ||
                person["id"]?.jsonPrimitive?.contentOrNull.equals(me.username, ignoreCase = true) ||
                person["username"]?.jsonPrimitive?.contentOrNull.equals(me.username, ignoreCase = true) ||
                person["name"]?.jsonPrimitive?.contentOrNull.equals(me.name, ignoreCase = true)
        }
    }

    private fun attendancePersonId(attendance: JsonObject, me: CsoUser): String? {
        return attendancePerson(attendance, me)
            ?.get("id")
            ?.jsonPrimitive
            ?.contentOrNull
    }

    /**
     * True only when the value parses as a Long above zero. A missing key, non-numeric text, "0"
     * or a negative number all give false.
     */
    private fun JsonObject.positiveMillis(key: String): Boolean =
        this[key]?.jsonPrimitive?.contentOrNull?.toLongOrNull()?.let { it > 0L } == true

    private fun applyLiveAttendance(response: JsonObject) {
        val me = _state.value.user
        val liveAtt = response["attendance"] as? JsonObject
        if (liveAtt != null) {
            // When no server base exists yet, the currently displayed modules seed it. The live
            // attendance goes in without the pending-scan overlay, so the base holds only server
            // data.
            serverConfirmedModules = serverConfirmedModules
                .ifEmpty { _state.value.modules }
                .let { base ->
                    JsonObject(base.toMutableMap().apply { put("attendance", liveAtt) })
                }
        }
        // Without a signed-in user there are no pending scans to overlay, so the raw server
        // attendance is shown.
        val localLiveAtt = liveAtt?.let { if (me == null) it else overlayPendingWorkScans(it, me) }
        val s = _state.value
        // If the response has no attendance object, liveAttendance and modules keep their previous
        // values. The error is still cleared and attendanceServerTimeMs is still advanced.
        _state.value = s.copy(
            error = null,
            liveAttendance = localLiveAtt ?: s.liveAttendance,
            modules = localLiveAtt?.let {
                JsonObject(s.modules.toMutableMap().apply { put("attendance", it) })
            } ?: s.modules,
            attendanceServerTimeMs = response["serverTimeMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ?: System.currentTimeMillis(),
        )

        persistServerConfirmedSession()
    }

    /**
     * Clears every in-flight and pending refresh flag and forgets the loaded performance, team and
     * fines keys. It also increments each request generation, so any generation value captured
     * before the reset no longer equals the current one.
     */
    private fun resetRuntimeState() {
        disconnectTriChat()
        syncInFlight = false
        operationsRefreshInFlight = false
        operationsRefreshPending = false
        operationsRequestGeneration += 1
        triChatRefreshInFlight = false
        triChatRefreshPending = false
        liveAttendanceRefreshInFlight = false
        liveAttendanceRequestGeneration += 1
        lastWorkScanFingerprint = ""
        lastWorkScanRequestAtMs = 0L
        loadedPerformancePeriod = null
        performanceRequestGeneration += 1
        loadedTeamPerformanceRequest = null
        teamPerformanceMonthKey = ""
        teamPerformanceBranchId = null
        teamPerformanceEvaluatorId = null
        teamPerformanceBoardGeneration += 1
        teamPerformanceDetailGeneration += 1
        teamPerformanceCompareGeneration += 1
        loadedFinesMonth = null
        finesRequestGeneration += 1
        payrollReportRequestGeneration += 1
        trainingMediaManifestGeneration += 1
        trainingMediaBitmaps.evictAll()
    }

    private fun applyWorkScanResponse(
        response: JsonObject,
        request: QueuedWorkScan,
    ) {
        // The live-attendance generation is incremented before anything else is applied.
        liveAttendanceRequestGeneration += 1
        // Takes the first usable id from this chain: a non-blank personId in the response, then
        // the queued request's personId, then the current username, then empty. For example, a
        // blank response id with request.personId null falls through to the username.
        val personId = response["personId"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: request.personId
            ?: _state.value.user?.username
            ?: ""
        val responseWorkHours = response["workHours"] as? JsonObject
        val serverTimeMs = response["serverTimeMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
        // The action the server echoes in its event object is preferred over the action that was
        // queued.
        val responseAction = (response["event"] as? JsonObject)?.get("action")?.jsonPrimitive?.contentOrNull
            ?: request.action
        // Counts the scans still queued for the current user. With no user it counts those stored
        // under an empty username.
        val pendingCount = workScanOutbox.forUsername(_state.value.user?.username.orEmpty()).size
        // The server base is merged only when both an id and a workHours object are available, so
        // otherwise the base stays unchanged.
        if (personId.isNotBlank() && responseWorkHours != null) {
            serverConfirmedModules = mergeAttendanceWorkHours(
                modules = serverConfirmedModules.ifEmpty { _state.value.modules },
                personId = personId,
                workHours = responseWorkHours,
            )
        }
        // Rebuilds the display from the server base rather than from the previous display, so
        // queued scans are overlaid onto confirmed data exactly once.
        val displayedAttendance = (serverConfirmedModules["attendance"] as? JsonObject)
            ?.let { attendance ->
                _state.value.user?.let { user -> overlayPendingWorkScans(attendance, user) } ?: attendance
            }
        val state = _state.value
        // When the base has no attendance object, modules and liveAttendance are left as they
        // were. The loading flag and the pending count are still updated.
        _state.value = state.copy(
            modules = displayedAttendance?.let { JsonObject(state.modules.toMutableMap().apply { put("attendance", it) }) }
                ?: state.modules,
            error = null,
            notice = null,
            liveAttendance = displayedAttendance ?: state.liveAttendance,
            attendanceServerTimeMs = serverTimeMs ?: System.currentTimeMillis(),
            workScanInFlight = false,
            lastWorkScanAction = responseAction,
            pendingAttendanceSyncCount = pendingCount,
            attendanceSyncMessage = if (pendingCount > 0) pendingSyncMessage(pendingCount) else null,
        )
        persistServerConfirmedSession()
    }

    /**
     * Does nothing unless both a user and a server attendance object exist. Otherwise it
     * re-applies the overlay and stamps attendanceServerTimeMs with the local clock.
     */
    private fun rebuildAttendanceProjectionFromServerBase() {
        val me = _state.value.user ?: return
        val serverAttendance = (serverConfirmedModules["attendance"] as? JsonObject) ?: return
        val displayedAttendance = overlayPendingWorkScans(serverAttendance, me)
        val state = _state.value
        _state.value = state.copy(
            modules = JsonObject(state.modules.toMutableMap().apply { put("attendance", displayedAttendance) }),
            liveAttendance = displayedAttendance,
            attendanceServerTimeMs = System.currentTimeMillis(),
        )
    }

    private fun updatePendingWorkScanStatus(
        username: String,
        overrideMessage: String? = null,
    ) {
        // The message priority is the override, then the outbox storage issue, then the existing
        // message while scans remain, then a generated message. For example, a count of 2 with no
        // override, no storage issue and no existing message gives "2 attendance actions…". A
        // count of 0 gives null unless an override or storage issue is set.
        val count = workScanOutbox.forUsername(username).size
        val state = _state.value
        _state.value = state.copy(
            pendingAttendanceSyncCount = count,
            attendanceSyncMessage = overrideMessage
                ?: workScanOutbox.storageIssue
                ?: state.attendanceSyncMessage.takeIf { count > 0 }
                ?: if (count > 0) pendingSyncMessage(count) else null,
        )
    }

    /**
     * Only a count of exactly 1 uses the singular wording, and every other count is interpolated
     * into the plural text.
     */
    private fun pendingSyncMessage(count: Int): String {
        return if (count == 1) {
            "1 attendance action is saved safely on this phone. Internet is required: it is not confirmed on the server or visible in Present Employees until synchronization finishes."
        } else {
            "$count attendance actions are saved safely on this phone. Internet is required: they are not confirmed on the server or visible in Present Employees until synchronization finishes."
        }
    }

    /**
     * Matches case-insensitive substrings of the error message, and the first matching branch
     * wins. Unmatched errors embed their own message, and a blank message falls back to a generic
     * verification text.
     */
    private fun rejectedWorkScanMessage(error: Throwable): String =
        when {
            error.message.orEmpty().contains("unknown_person", ignoreCase = true) ->
                "NOT ACCEPTED • This account is not linked to an active HR employee."
            error.message.orEmpty().contains("qr_not_valid_at_scan_time", ignoreCase = true) ->
                "NOT ACCEPTED • QR expired during the scan. Scan the newly refreshed code once."
            error.message.orEmpty().contains("invalid_work_qr", ignoreCase = true) ->
                "NOT ACCEPTED • Invalid CSO attendance QR. Scan the current code once."
            error.message.orEmpty().contains("account_blocked", ignoreCase = true) ->
                "NOT ACCEPTED • This employee account is blocked in HR."
            else ->
                "NOT ACCEPTED • ${error.message.orEmpty().ifBlank { "Attendance verification failed" }}. Scan the current approved QR/NFC once."
        }

    // Without an explicit action, the next one follows from the user's open break or check-in.
    private fun expectedWorkScanAction(requestedAction: String?): String {
        if (!requestedAction.isNullOrBlank()) return requestedAction
        // liveAttendance is preferred, and the attendance module is consulted only when no
        // workHours are found for the user there.
        val workHours = currentUserWorkHours(_state.value.liveAttendance)
            ?: currentUserWorkHours(_state.value.modules["attendance"] as? JsonObject)
        // An open break is checked before an open check-in. So workHours with both
        // openBreakStartAtMs and openCheckInAtMs positive yield break_end, only a positive
        // check-in yields check_out, and neither yields check_in.
        return when {
            workHours?.positiveMillis("openBreakStartAtMs") == true -> "break_end"
            workHours?.positiveMillis("openCheckInAtMs") == true -> "check_out"
            else -> "check_in"
        }
    }

    /*
     * Holds the staff app's UI state in a StateFlow and rebuilds it whenever a session response is
     * applied, while keeping a separate copy of the module data the server confirmed. applySession
     * filters navigation by the enabled modules and reconciles attendance. It then overlays work scans
     * still queued in the outbox onto a live copy for display, and can optionally save a snapshot and
     * start syncing. Snapshots always come from serverConfirmedModules, so locally replayed scans are
     * not written to the snapshot store. Other helpers downsample training images and upsert rows or
     * work hours into module JSON.
     */

    private fun applySession(response: SessionResponse, persistSnapshot: Boolean = true, startPendingSync: Boolean = true) {
        applyAndroidReleasePolicy(response.clientPolicy)
        val current = _state.value
        // Null when modules, softwareControls or enabledModules is absent or not the expected JSON
        // type; null keeps every navigation entry, while an empty array removes them all.
        val enabledModules = ((response.modules?.get("softwareControls") as? JsonObject)
            ?.get("enabledModules") as? JsonArray)
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            ?.toSet()
        val navigation = navigationWithVirtualModules(response.user)
            .filter { enabledModules == null || it in enabledModules }
        val nextActiveModule = initialModule(navigation, current.selectedModule, response.user.defaultModule)
        // Reset so that no performance or fines request counts as already loaded for the new
        // session.
        loadedPerformancePeriod = null
        loadedTeamPerformanceRequest = null
        loadedFinesMonth = null
        val restoredUser = response.user.copy(
            nav = navigation,
            editNav = sanitizeNavigation(response.user.editNav)
        )
        val serverModules = response.modules ?: JsonObject(emptyMap())
        val restoredAttendance = attendanceForSessionRefresh(
            current.user?.username,
            restoredUser.username,
            serverModules["attendance"] as? JsonObject,
            serverConfirmedModules["attendance"] as? JsonObject,
            current.liveAttendance,
            current.modules["attendance"] as? JsonObject
        )
        // The confirmed copy takes the reconciled attendance before any queued scans are applied;
        // when reconciliation returns null, the server modules are stored unchanged.
        serverConfirmedModules = restoredAttendance
            ?.let { JsonObject(serverModules.toMutableMap().apply { put("attendance", it) }) }
            ?: serverModules
        // Only the displayed modules get the overlay, so the UI shows pending scans while the
        // confirmed copy does not.
        val liveAttendance = restoredAttendance?.let { overlayPendingWorkScans(it, restoredUser) }
        val modules = liveAttendance
            ?.let { JsonObject(serverModules.toMutableMap().apply { put("attendance", it) }) }
            ?: serverModules
        val queuedScanCount = workScanOutbox.forUsername(restoredUser.username).size
        // Built with the constructor rather than copy(), so fields not passed here take the
        // constructor defaults, and workScanInFlight is reset to false. For attendanceSyncMessage, an outbox
        // storage issue wins; otherwise three queued scans give pendingSyncMessage(3), and none
        // give null.
        _state.value = CsoUiState(
            user = restoredUser,
            modules = modules,
            selectedModule = nextActiveModule,
            language = current.language,
            dynamicQr = current.dynamicQr,
            dynamicQrLoading = current.dynamicQrLoading,
            dynamicQrError = current.dynamicQrError,
            libraryAnswer = current.libraryAnswer,
            trainingMediaManifest = current.trainingMediaManifest,
            trainingMediaLoading = current.trainingMediaLoading,
            trainingMediaError = current.trainingMediaError,
            secureBinary = current.secureBinary,
            payrollReport = current.payrollReport,
            payrollReportLoading = current.payrollReportLoading,
            payrollExportLoadingFormat = current.payrollExportLoadingFormat,
            payrollExport = current.payrollExport,
            socialSummary = current.socialSummary,
            screenshotAttempts = current.screenshotAttempts,
            loginAttempts = current.loginAttempts,
            pendingTicketId = current.pendingTicketId,
            triChatMessages = current.triChatMessages,
            triChatOnline = current.triChatOnline,
            triChatSending = current.triChatSending,
            liveAttendance = liveAttendance,
            attendanceServerTimeMs = current.attendanceServerTimeMs,
            workScanInFlight = false,
            lastWorkScanAction = current.lastWorkScanAction,
            pendingAttendanceSyncCount = queuedScanCount,
            attendanceSyncMessage = workScanOutbox.storageIssue ?: if (queuedScanCount > 0) pendingSyncMessage(queuedScanCount) else null,
            passwordAccounts = current.passwordAccounts,
            savedLoginUsername = current.savedLoginUsername,
            savedLoginPassword = current.savedLoginPassword,
            androidUpdate = current.androidUpdate
        )
        // Runs after _state is assigned because persistServerConfirmedSession reads the user from
        // the new state.
        if (persistSnapshot) persistServerConfirmedSession()
        if (startPendingSync) startPendingWorkScanSync()
    }

    override fun onCleared() {
        // Chat is disconnected before the superclass finishes clearing the ViewModel.
        disconnectTriChat()
        super.onCleared()
    }

    private fun canManagePasswords(user: CsoUser): Boolean {
        // True for one fixed username, compared ignoring case, or for any role whose lowercase
        // form is in the listed set.
        return user.username.equals("jdoe", true) || user.role.lowercase() in setOf("ceo", "store_manager", "it")
    }

    private fun signedOutState(previous: CsoUiState, loading: Boolean = false, error: String? = null): CsoUiState {
        // Keeps only the language and saved login fields; every other field falls back to its
        // default.
        return CsoUiState(language = previous.language, loading = loading, error = error, savedLoginUsername = previous.savedLoginUsername, savedLoginPassword = previous.savedLoginPassword)
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with a
     * power-of-two sample size. For a 4000 px long edge and maxDimension 1000, the size goes 1 to
     * 2 to 4 and stops when 4000/4 = 1000 is no longer greater; integer division applies.
     */
    private fun decodeTrainingMediaBitmap(bytes: ByteArray, maxDimension: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Throws IllegalArgumentException when the bounds pass could not read the image size.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Training image could not be decoded" }
        var sampleSize = 1
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        while (longEdge / sampleSize > maxDimension) sampleSize *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)) { "Training image could not be decoded" }
    }

    private fun mergeAttendanceWorkHours(modules: JsonObject, personId: String, workHours: JsonObject): JsonObject {
        val attendance = modules["attendance"] as? JsonObject
        val mergedAttendance = mergeAttendancePersonWorkHours(attendance, personId, workHours)
        // When there is no attendance object, null is passed down and the upsert builds the entry
        // from it.
        return modules.toMutableMap().apply { put("attendance", mergedAttendance) }.let(::JsonObject)
    }

    private fun mergeAttendancePersonWorkHours(
        attendance: JsonObject?,
        personId: String,
        workHours: JsonObject
    ): JsonObject {
        // The user comes from _state at call time. During applySession that is still the previous
        // state's user, because the new state is assigned only afterwards.
        return upsertAttendancePersonWorkHours(attendance, personId, _state.value.user, workHours)
    }

    // Replays the user's queued, not yet synced work scans on top of the attendance data.
    private fun overlayPendingWorkScans(attendance: JsonObject, user: CsoUser): JsonObject {
        // Scans are applied in outbox order. The person's workHours are re-read from merged on
        // each pass, so the effects of successive scans accumulate.
        var merged = attendance
        // Computed once before the loop, falling back from the attendance lookup to the user's
        // personId and then to the username.
        val personId = attendancePersonId(merged, user) ?: user.personId ?: user.username
        workScanOutbox.forUsername(user.username).forEach { scan ->
            val current = attendancePerson(merged, user)?.get("workHours") as? JsonObject
            val pendingWorkHours = applyQueuedWorkScanToWorkHours(current, scan.action, scan.occurredAtMs, scan.scanMethod)
            merged = mergeAttendancePersonWorkHours(merged, personId, pendingWorkHours)
        }
        return merged
    }

    private fun persistCurrentSession() {
        val state = _state.value
        // Nothing is saved while signed out.
        if (state.user == null) return
        // Attendance stays as last confirmed by the server.
        val confirmedAttendance = serverConfirmedModules["attendance"]
        // Current modules are kept except attendance, which reverts to the confirmed one; with no
        // confirmed attendance, whatever attendance the state holds is kept.
        val modules = state.modules.toMutableMap()
        if (confirmedAttendance != null) modules["attendance"] = confirmedAttendance
        serverConfirmedModules = JsonObject(modules)
        persistServerConfirmedSession()
    }

    private fun persistServerConfirmedSession() {
        // Returns without saving when no user is set.
        val user = _state.value.user ?: return
        sessionSnapshotStore.save(SessionResponse(ok = true, user = user, modules = serverConfirmedModules))
    }

    /**
     * Upserts rows by id. Existing rows keep their order, and changed rows replace a match in
     * place or are appended. For example, existing [a, b] with changed [b', c] gives [a, b', c].
     * Rows without an id are dropped, and for duplicate ids the last row wins at the first row's
     * position.
     */
    private fun mergeModuleRows(modules: JsonObject, key: String, changed: List<JsonObject>): JsonObject {
        // An empty change list returns the modules untouched, even if the stored rows would
        // otherwise be filtered.
        if (changed.isEmpty()) return modules
        val merged = LinkedHashMap<String, JsonObject>()
        (modules[key] as? JsonArray)?.mapNotNull { it as? JsonObject }?.forEach { row ->
            row["id"]?.jsonPrimitive?.contentOrNull?.let { merged[it] = row }
        }
        changed.forEach { row ->
            row["id"]?.jsonPrimitive?.contentOrNull?.let { merged[it] = row }
        }
        // When the key is missing or is not an array, the result holds only the changed rows.
        return modules.toMutableMap().apply { put(key, JsonArray(merged.values.toList())) }.let(::JsonObject)
    }
}
