/*
 * Holds screen state in one MutableStateFlow and runs each staff action as a coroutine that calls
 * CsoApi. Writing actions set actionBusy around the request, then record either a success message
 * or the exception text. Social actions reload the summary after success. Library actions run only
 * when the user's nav includes "LIBRARY", and they store their result under the "library" key of
 * modules.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class CsoViewModel : ViewModel() {
    internal val api = CsoApi()

    /**
     * Each update copies the current value and changes only the named fields, so fields an action
     * doesn't touch keep their values.
     */
    internal val _state = MutableStateFlow(CsoUiState())

    fun runSocialIngestion() = viewModelScope.launch {
        _state.value = _state.value.copy(actionBusy = true, error = null)
        runCatching { api.runSocialIngestion() }
            .onSuccess {
                _state.value = _state.value.copy(
                    actionBusy = false,
                    actionMessage = "Social Media Engine collection completed",
                    socialSummary = it["social"] as? JsonObject ?: _state.value.socialSummary
                )
                // The summary is reloaded only on success, so after a failure the shown summary is
                // left as it was.
                loadSocialSummary()
            }
            .onFailure { _state.value = _state.value.copy(actionBusy = false, error = it.message) }
    }

    fun saveSocialSources(sources: List<JsonObject>) = viewModelScope.launch {
        _state.value = _state.value.copy(actionBusy = true, error = null)
        runCatching { api.saveSocialSources(sources) }
            .onSuccess {
                _state.value = _state.value.copy(actionBusy = false, actionMessage = "Social media sources saved")
                loadSocialSummary()
            }
            .onFailure { _state.value = _state.value.copy(actionBusy = false, error = it.message) }
    }

    fun saveFinanceRecord(item: FinanceWriteRequest) = viewModelScope.launch {
        mutate("Finance record saved") { api.saveFinanceRecord(item) }
    }

    fun askLibraryQuestion(question: String) = viewModelScope.launch {
        // A null user or nav counts as empty, so the request is skipped with no state change and
        // no busy flag.
        if (!_state.value.user?.nav.orEmpty().contains("LIBRARY")) return@launch
        // Read before the request, so the answer is merged into the modules as they stood when the
        // question was asked.
        val current = _state.value.modules ?: JsonObject(emptyMap())
        _state.value = _state.value.copy(actionBusy = true, error = "")
        runCatching { api.askLibrary(question) }
            .onSuccess { response ->
                _state.value = _state.value.copy(
                    actionBusy = false,
                    actionMessage = "Library answer received",
                    modules = JsonObject(current.toMutableMap().apply {
                        // Replaces any earlier library entry with a one-element array that holds
                        // the whole response object.
                        put("library", JsonArray(listOf(response)))
                    })
                )
            }
            .onFailure {
                // Uses fixed text when the exception has no message, so the error is never null
                // here.
                _state.value = _state.value.copy(actionBusy = false, error = it.message ?: "Could not ask library")
            }
    }

    fun loadLibraryDocuments(language: String = "kha") = viewModelScope.launch {
        // Only users whose navigation includes the library may load its documents
        if (_state.value.user == null || !_state.value.user?.nav.orEmpty().contains("LIBRARY")) return@launch
        runCatching { api.libraryDocuments(language) }
            .onSuccess { response ->
                val documents = response["library"] as? JsonArray ?: return@onSuccess
                _state.value = _state.value.copy(modules = JsonObject(_state.value.modules.toMutableMap().apply {
                    put("library", documents)
                }), error = null)
            }
            .onFailure { _state.value = _state.value.copy(error = it.message) }
    }

    private companion object {
        /**
         * A fixed set of module names that includes "LIBRARY", the entry checked against the
         * user's nav above.
         */
        val chatModules = setOf(
            "DASHBOARD", "FINANCE", "HR", "FORECASTING", "SALES",
            "SOCIAL", "COMMUNICATIONS", "LIBRARY", "USERS", "CHAT"
        )
    }
}
