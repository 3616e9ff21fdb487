/*
 * Holds the staff app's screen state in one state flow, and each action launches a coroutine in
 * viewModelScope that calls the API and copies a new state in. Calls tied to a session first
 * capture authGeneration. Logout increments it, so results that arrive after a sign-out are
 * discarded. Choosing a module is limited to the user's navigation and can start data loads, while
 * support submission reads response flags to decide whether to offer a manual fallback link.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.YearMonth
import java.time.ZoneId

class CsoViewModel(
    private val api: CsoApi,
    private val sessionSnapshotStore: SessionSnapshotStore,
) : ViewModel() {
    private val _state = MutableStateFlow(CsoUiState())
    // Captured before a request and compared afterwards so that responses from an earlier session are ignored.
    private var authGeneration = 0L
    /**
     * Prevents overlapping silent syncs. It is cleared only if no logout changed the generation
     * while the request was running.
     */
    private var syncInFlight = false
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
        _state.value = _state.value.copy(loading = true, error = null, success = null, fallbackUrl = null)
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
                _state.value = _state.value.copy(loading = false, success = "Sent as $issueNumber", fallbackUrl = manualUrl)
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
            aiUsageLoading = true,
            error = null,
        )
        runCatching { api.aiUsage(monthKey) }
            .onSuccess { report ->
                if (generation != authGeneration) return@launch
                _state.value = _state.value.copy(aiUsage = report, aiUsageLoading = false)
            }
            .onFailure { exception ->
                if (generation != authGeneration) return@launch
                _state.value = _state.value.copy(
                    aiUsageLoading = false,
                    error = exception.message,
                )
            }
    }

    private companion object {
        val chatModules: Set<String> = emptySet()
    }
}
