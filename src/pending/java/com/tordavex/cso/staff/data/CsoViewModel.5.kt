/*
 * Keeps staff UI state in a shared MutableStateFlow and changes it only through copy calls. A
 * notification tap routes into the OPS module and may start an operations refresh. Overlapping
 * refreshes collapse into one fetch loop, which merges the fetched module JSON into state and
 * drops stale results. Push tokens are sent only while a user is signed in.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CsoViewModel(
    private val api: CsoApi,
    private val _state: MutableStateFlow<CsoUiState>,
) : ViewModel() {

    /**
     * Captured before each fetch and compared afterwards, so a result from an older auth
     * generation is never applied.
     */
    private var authGeneration = 0L
    private var operationsRefreshInFlight = false
    /**
     * Set when a refresh is requested while one is running, so the running loop fetches again
     * instead of starting a parallel fetch.
     */
    private var operationsRefreshPending = false
    private var operationsRequestGeneration = 0L
    private var appInForeground = false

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
}
