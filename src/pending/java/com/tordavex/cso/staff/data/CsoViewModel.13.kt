/*
 * Keeps the staff screen's state in one MutableStateFlow and runs each API call in viewModelScope,
 * copying the results into that state. QR loading has its own loading and error flags, while the
 * correction flow uses the shared provisioning, error and message fields. Results of a correction
 * are applied only if authGeneration is unchanged.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class CsoViewModel(
    private val api: CsoApi,
    private val dynamicQrStore: DynamicQrStore
) : ViewModel() {

    private companion object

    private val _state = MutableStateFlow(CsoUiState())
    /**
     * Read when a correction request starts; its reply is applied only while this still holds the
     * same value.
     */
    private var authGeneration: Long = 0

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
            api.saveAttendanceDay(personId, monthKey, day, status, note)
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
        _state.update { it.copy(provisioning = true, error = null, message = null) }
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
                            provisioning = false,
                            message = "CHECK-OUT correction saved"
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
                            provisioning = false,
                            error = error.message
                        )
                    }
                }
            }
    }

}
