/*
 * Keeps the staff screen's UI state in one StateFlow and launches coroutines that call the API or
 * the local work-scan outbox, then fold the results back into that state. A work scan is first
 * saved to the outbox, then applied to the state, then synced. Refreshes copy authGeneration, and
 * sometimes a per-request counter, before the call and compare them afterward, so an answer that
 * arrives after a sign-in change or a newer request is dropped.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID

class CsoViewModel(
    internal val api: CsoApi,
    private val workScanOutbox: WorkScanOutbox,
) : ViewModel() {
    /**
     * Copied before each network call. If the value differs when the answer arrives, the answer is
     * ignored.
     */
    internal var authGeneration = 0L
    private var lastWorkScanRequestAtMs = 0L
    private var liveAttendanceRefreshInFlight = false
    private var liveAttendanceRequestGeneration = 0L
    private var operationsRequestGeneration = 0L
    internal val _state = MutableStateFlow(CsoUiState())
    private var lastWorkScanFingerprint: String? = null

    fun rejectTicket(ticketId: String, response: String): Job = viewModelScope.launch {
        operationsRequestGeneration++
        mutateTicket(ticketId, "Ticket rejected and returned") {
            api.rejectTicket(ticketId, response)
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
            message = null,
            workScanInProgress = true,
            workScanResult = null,
        )
        // Saving to the outbox comes before applying the scan, so a scan is never shown as
        // recorded without having been stored. If saving fails, the progress flag is cleared and
        // the queue count is read again from the outbox.
        try {
            workScanOutbox.enqueue(scan)
        } catch (e: Throwable) {
            _state.value = _state.value.copy(
                error = "ATTENDANCE NOT SAVED \u2022 Phone storage failed. Do not leave this screen; ask the manager for assistance.",
                workScanInProgress = false,
                workScanResult = null,
                workScanQueueCount = workScanOutbox.forUsername(user.username).size,
                workScanNotice = null,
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
}
