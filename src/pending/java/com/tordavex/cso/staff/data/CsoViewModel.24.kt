/*
 * Keeps a server-confirmed copy of the modules map and shows the signed-in user a projection of
 * it, which overlayPendingWorkScans builds from the server attendance plus that user's queued work
 * scans. Live attendance responses and work-scan responses each update serverConfirmedModules
 * first. They then write the overlaid attendance into both state.modules and liveAttendance,
 * refresh lastSync and persist the confirmed session. The size of the outbox for the current
 * username drives the pending-sync counter and its message. The next scan action is inferred from
 * the user's workHours when none is requested.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CsoViewModel : ViewModel() {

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
        // values. The error is still cleared, lastSync is still advanced and the expired flag is
        // still reset.
        _state.value = s.copy(
            error = null,
            liveAttendance = localLiveAtt ?: s.liveAttendance,
            modules = localLiveAtt?.let {
                JsonObject(s.modules.toMutableMap().apply { put("attendance", it) })
            } ?: s.modules,
            lastSync = response["serverTimeMs"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ?: System.currentTimeMillis(),
            attendanceSessionExpired = false,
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
            message = null,
            liveAttendance = displayedAttendance ?: state.liveAttendance,
            lastSync = serverTimeMs ?: System.currentTimeMillis(),
            attendanceSessionExpired = false,
            attendanceActionLoading = false,
            attendanceLastAction = responseAction,
            pendingWorkScanCount = pendingCount,
            attendanceSyncMessage = if (pendingCount > 0) pendingSyncMessage(pendingCount) else null,
        )
        persistServerConfirmedSession()
    }

    /**
     * Does nothing unless both a user and a server attendance object exist. Otherwise it
     * re-applies the overlay and stamps lastSync with the local clock.
     */
    private fun rebuildAttendanceProjectionFromServerBase() {
        val me = _state.value.user ?: return
        val serverAttendance = (serverConfirmedModules["attendance"] as? JsonObject) ?: return
        val displayedAttendance = overlayPendingWorkScans(serverAttendance, me)
        val state = _state.value
        _state.value = state.copy(
            modules = JsonObject(state.modules.toMutableMap().apply { put("attendance", displayedAttendance) }),
            liveAttendance = displayedAttendance,
            lastSync = System.currentTimeMillis(),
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
            pendingWorkScanCount = count,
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
        val truth = currentUserWorkHours(_state.value.liveAttendance)
            ?: currentUserWorkHours(_state.value.modules["attendance"] as? JsonObject)
        // An open break is checked before an open check-in. So workHours with both
        // openBreakStartAtMs and openCheckInAtMs positive yield break_end, only a positive
        // check-in yields check_out, and neither yields check_in.
        return when {
            truth?.positiveMillis("openBreakStartAtMs") == true -> "break_end"
            truth?.positiveMillis("openCheckInAtMs") == true -> "check_out"
            else -> "check_in"
        }
    }

}
