/*
 * Holds the staff app's UI state in a StateFlow and rebuilds it whenever a session response is
 * applied, while keeping a separate copy of the module data the server confirmed. applySession
 * filters navigation by the enabled modules and reconciles attendance. It then overlays work scans
 * still queued in the outbox onto a live copy for display, and can optionally save a snapshot and
 * start syncing. Snapshots always come from serverConfirmedModules, so locally replayed scans are
 * not written to the snapshot store. Other helpers downsample training images and upsert rows or
 * work hours into module JSON.
 */
package com.tordavex.cso.staff.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CsoViewModel : ViewModel() {
    internal val _state: MutableStateFlow<CsoUiState>
    /**
     * Module JSON as last confirmed by the server; its attendance entry never contains the
     * queued-scan overlay, and this is what snapshots save.
     */
    private var serverConfirmedModules: JsonObject
    private val sessionSnapshotStore: SessionSnapshotStore
    private val workScanOutbox: WorkScanOutbox

    private fun applySession(response: SessionResponse, persistSnapshot: Boolean, startPendingSync: Boolean) {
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
            navigation = navigation,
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
        // constructor defaults, and workScanInFlight is reset to false. For syncStatus, an outbox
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
            queuedWorkScanCount = queuedScanCount,
            syncStatus = if (workScanOutbox.storageIssue != null) workScanOutbox.storageIssue else if (queuedScanCount > 0) pendingSyncMessage(queuedScanCount) else null,
            showWelcomeBack = !persistSnapshot,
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

    private companion object {
        val chatModules: Set<String>
    }

    internal var loadedFinesMonth: String? = null
    internal var loadedPerformancePeriod: String? = null
    internal var loadedTeamPerformanceRequest: String? = null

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
