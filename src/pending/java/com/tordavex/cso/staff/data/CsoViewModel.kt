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

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.WebSocket

class CsoViewModel(
    private val api: CsoApi = CsoApi(cookieJar = CsoRuntime.sessionCookieJar()),
    private val workScanOutbox: WorkScanOutbox = CsoRuntime.attendanceOutbox(),
    private val sessionSnapshotStore: SessionSnapshotStore = CsoRuntime.sessionSnapshotStore(),
    private val dynamicQrStore: DynamicQrStore = CsoRuntime.dynamicQrStore(),
    private val loginCredentialStore: LoginCredentialStore = CsoRuntime.loginCredentialStore()
) : ViewModel() {
    private val rosterSaveMutex = Mutex()
    private val workScanSyncMutex = Mutex()
    private val _state = MutableStateFlow(CsoUiState())
    val state: StateFlow<CsoUiState> = _state.asStateFlow()

    /** Session token; in-flight work captures it and aborts when it changes. */
    private var authGeneration = 0L

    private var lastWorkScanFingerprint = ""
    private var lastWorkScanRequestAtMs = 0L
    private var syncInFlight = false

    private var triChatSocket: WebSocket? = null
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
    var lastDeviceHealthError: CsoDeviceHealthError? = null; private set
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
        val error = if (error is CsoApiException) {
            "HTTP_${error.status}" to "CSO server request failed."
        } else {
            "CLIENT_ERROR" to "CSO client request failed."
        }
        lastDeviceHealthError = CsoDeviceHealthError(
            code = error.first,
            message = error.second,
            occurredAtMs = System.currentTimeMillis()
        )
    }

    private companion object {
        val chatModules = setOf("TRICHAT", "OPERATION_CHAT")
    }

    init {
        // Credentials are restored before the session, so the username's environment is selected
        // even when no cached session exists.
        loginCredentialStore.load()?.let { credentials ->
            api.selectEnvironmentForUsername(credentials.username)
            _state.value = _state.value.copy(
                lastLoginUsername = credentials.username,
                lastLoginPassword = credentials.password
            )
        }
        dynamicQrStore.load()?.let { qrPayload ->
            _state.value = _state.value.copy(attendanceQr = qrPayload)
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
                pendingWorkScans = pending,
                status = workScanOutbox.storageIssue ?: if (pending > 0) pendingSyncMessage(pending)
                else "Offline-ready cached session. Verifying the server in the background.",
                verifyingSession = true
            )
            // The state stays marked verifying until this background check of the cached session
            // settles it.
            restoreCachedSession(cached.user.username)
        }
        refreshAndroidReleasePolicy()
    }

}
