/*
 * Keeps the UI state in one MutableStateFlow and runs session checks and ticket mutations through
 * an API built on the shared session snapshot store. Ticket mutations are deduplicated per id by
 * an in-flight set. Async session results are checked against an auth generation counter, so
 * results from an earlier sign-in never touch newer state. Only a second 401, seen after
 * re-verification, signs the user out.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CsoViewModel : ViewModel() {
    private val sessionSnapshotStore = ApiGraph.sessionSnapshotStore
    private val api = ApiGraph.api(sessionSnapshotStore)
    private val _state = MutableStateFlow<CsoUiState>(CsoUiState())
    /**
     * Async callbacks capture this value and drop their results once it changes; a check started
     * at 3 is ignored after sign-out raises it to 4.
     */
    private var authGeneration = 0L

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
                            offlineMode = true
                        )
                    }
                }
        }
    }
}
