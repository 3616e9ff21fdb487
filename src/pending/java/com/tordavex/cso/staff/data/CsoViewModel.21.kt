/*
 * Holds the staff screen's UI state in one MutableStateFlow and changes it only by copying that
 * state with new fields. Security audit lists load only for users whose nav includes "SECURITY".
 * Binary files are fetched into the state and then cleared from it. Write actions go through
 * mutate, which shows a notice and merges returned modules into the state.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class CsoViewModel : ViewModel() {
    private val api = CsoApi()
    private val _state = MutableStateFlow(CsoUiState())
    private var authGeneration: Long = 0

    fun loadSecurityAudits() = viewModelScope.launch {
        // Returns quietly when there is no user or nav lacks "SECURITY", so neither error nor
        // lists change.
        if (_state.value.user?.nav?.contains("SECURITY") != true) return@launch
        runCatching {
            // Both requests run one after the other; if either throws, both lists keep their old
            // values and only error is set.
            api.screenshotAttempts() to api.loginAttempts()
        }
            .onSuccess { (screenshots, logins) ->
                _state.value = _state.value.copy(
                    error = null,
                    secureScreenshotAttempts = (screenshots["attempts"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(),
                    secureLoginAttempts = (logins["attempts"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty(),
                )
            }
            .onFailure { error ->
                _state.value = _state.value.copy(error = error.message)
            }
    }

    fun clearScreenshotAttempts() = viewModelScope.launch {
        mutate("Screenshot attempts cleared") { api.clearScreenshotAttempts() }
        // mutate catches failures, so the reload runs after the clear whether it succeeded or not.
        loadSecurityAudits()
    }

    fun openSecureBinary(path: String, fileName: String, contentType: String) = viewModelScope.launch {
        _state.value = _state.value.copy(isLoading = true, error = null)
        runCatching { api.secureBinary(path, fileName, contentType) }
            .onSuccess { file ->
                _state.value = _state.value.copy(isLoading = false, secureBinary = file)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
            }
    }

    /**
     * Only secureBinary is reset; any error or loading flag stays as it is.
     */
    fun closeSecureBinary() {
        _state.value = _state.value.copy(secureBinary = null)
    }

    private suspend fun mutate(
        notice: String,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
        block: suspend () -> JsonObject,
    ) {
        // The generation is read before the request so a later comparison can detect a session
        // change.
        val generation = authGeneration
        _state.value = _state.value.copy(isLoading = true, error = null, notice = null)
        runCatching { block() }
            .onSuccess { response ->
                // Ignore results that arrive after the signed-in session has changed.
                if (generation != authGeneration) return@onSuccess
                // Returned keys override existing ones: modules {a:1,b:2} plus incoming {b:3}
                // gives {a:1,b:3}.
                val nextModules = response["modules"]?.jsonObject?.let { incoming ->
                    JsonObject(_state.value.modules + incoming)
                } ?: _state.value.modules
                _state.value = _state.value.copy(
                    isLoading = false,
                    notice = notice,
                    modules = nextModules,
                )
                onSuccess()
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(isLoading = false, error = error.message)
                onFailure(error)
            }
    }
}
