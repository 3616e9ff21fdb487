/*
 * Runs staff attendance and roster actions as coroutines in viewModelScope and publishes the
 * results through one MutableStateFlow of CsoUiState. Each action copies the current state to set
 * a progress flag, calls CsoApi inside runCatching, then copies the state again with either the
 * data and a status message or the throwable's message as the error. Every action records
 * authGeneration when it starts, and its success and failure handlers return without touching the
 * state if that value has changed since.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CsoViewModel : ViewModel() {
    private val _state = MutableStateFlow(CsoUiState())

    /**
     * Built once, from the config in the initial state.
     */
    private val api = CsoApi(_state.value.config)
    private var authGeneration = 0L
    /**
     * Makes roster saves run one at a time instead of interleaving.
     */
    private val rosterSaveMutex = Mutex()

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
        _state.value = _state.value.copy(isLoading = true, error = null, statusMessage = null)
        runCatching {
            api.saveAttendanceTimelineCorrection(
                AttendanceTimelineCorrectionWriteRequest(
                    personId = personId,
                    dateKey = dateKey,
                    finalEvents = events,
                    reason = reason,
                    confirmationSource = confirmationSource,
                    deleteEntireShift = deleteShift,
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
                corrections = corrections,
                modules = (attendance["modules"] as? JsonObject)?.let { moduleJson ->
                    JsonObject(_state.value.modules + moduleJson)
                } ?: _state.value.modules,
                isLoading = false,
                statusMessage = if (deleteShift) {
                    "Entire shift deleted with audit record"
                } else {
                    "Shift timeline saved with audit record"
                },
            )
            persistCurrentSession()
        }.onFailure { throwable ->
            if (generation != authGeneration) return@launch
            _state.value = _state.value.copy(
                isLoading = false,
                error = throwable.message,
            )
        }
    }

    fun managerAssistedCheckIn(request: ManagerAssistedCheckInRequest) = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(
            error = null,
            statusMessage = null,
            response = null,
            managerCheckInInProgress = true,
        )
        runCatching { api.managerAssistedCheckIn(request) }
            .onSuccess { response ->
                if (generation != authGeneration) return@launch
                // Matches both a JSON boolean true and the string "true", since both have the
                // content "true".
                val already = response["alreadyApplied"]?.jsonPrimitive?.contentOrNull == "true"
                _state.value = _state.value.copy(
                    statusMessage = if (already) {
                        "Already saved — no duplicate attendance record was created"
                    } else if ((response["action"]?.jsonPrimitive?.contentOrNull ?: request.action) == "check_out") {
                        "Check-out saved with manager NFC confirmation"
                    } else {
                        "Check-in saved with manager NFC confirmation"
                    },
                    error = null,
                    response = response,
                    managerCheckInInProgress = false,
                )
            }
            .onFailure { throwable ->
                if (generation != authGeneration) return@launch
                // The response from any earlier call is left cleared.
                _state.value = _state.value.copy(
                    managerCheckInInProgress = false,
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

}
