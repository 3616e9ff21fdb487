/*
 * Work scans are queued per user in an outbox, applied at once to the attendance shown on screen,
 * and later replayed to the server in order. A mutex lets only one flush walk the queue at a time.
 * Each flush captures authGeneration and stops, or drops results, once that value changes, so
 * responses from an earlier session are never applied. After each accepted scan, live attendance
 * is fetched again, and only the newest such fetch may update state.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class CsoViewModel : ViewModel() {
    private val api = CsoApi()
    private val workScanOutbox = WorkScanOutbox()
    /**
     * A flush compares this value with the one it captured; a mismatch means its results belong to
     * an earlier session and are discarded.
     */
    private var authGeneration = 0L
    /**
     * Raised before each live attendance fetch in the flush. A response is applied only if no
     * later fetch has started since.
     */
    private var liveAttendanceRequestGeneration = 0L
    private val workScanSyncMutex = Mutex()
    private val _state = MutableStateFlow(CsoUiState())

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
                    pendingWorkScanCount = pendingCount,
                    workScanMessage = lastFailureOverride ?: pendingSyncMessage(pendingCount),
                    lastWorkScanAction = if (isRejected) null else _state.value.lastWorkScanAction,
                    error = null,
                    pendingWorkScanConfirmation = null,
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
        val personId = attendancePersonId(currentAttendance, user) ?: request.personId ?: user.username
        val workHours = applyQueuedWorkScanToWorkHours(
            workHours = currentUserWorkHours(currentAttendance),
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
            lastWorkScanOccurredAtMs = request.occurredAtMs,
            pendingWorkScanCount = pendingCount,
            workScanMessage = pendingSyncMessage(pendingCount),
            error = null,
            notice = null,
            pendingWorkScanConfirmation = null,
            workScanInFlight = false
        )
    }

}
