/*
 * Runs staff sign-in and session refresh and publishes every result through one UI state flow.
 * Password and NFC logins both read and then clear the stored session snapshot, reset runtime
 * state and show a signed-out loading state before calling the API. On success they apply the
 * client policy, fill in missing modules from the snapshot, apply the session, then start device
 * health reporting and a profile fetch. Each login bumps an auth generation, and any response
 * tagged with an older generation is dropped. Refresh reuses the current generation instead of
 * bumping it.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CsoViewModel : ViewModel() {
    private val api: CsoApi
    private val sessionSnapshotStore: SessionSnapshotStore
    private val loginCredentialStore: LoginCredentialStore
    /**
     * Only login and nfcLogin increment this. Coroutines capture it when they start and apply
     * their results only while it still matches, so the most recent login always wins over calls
     * still in flight.
     */
    private var authGeneration = 0L
    private val _state: MutableStateFlow<CsoUiState>

    fun login(username: String, password: String) = viewModelScope.launch {
        api.selectEnvironmentForUsername(username)
        val generation = ++authGeneration
        val previousState = _state.value
        // Read before clearing so that its modules can still fill a login response that lacks
        // them.
        val fastResponse = sessionSnapshotStore.load()
        sessionSnapshotStore.clear()
        resetRuntimeState()
        _state.value = signedOutState(previousState, true)
        runCatching { api.login(username, password) }
            .onSuccess { response ->
                if (generation != authGeneration) return@onSuccess
                applyAndroidReleasePolicy(response.clientPolicy)
                // The username is stored trimmed and the password exactly as typed, and these
                // saved values also prefill the login fields.
                val credentials = SavedLoginCredentials(username.trim(), password)
                loginCredentialStore.save(credentials)
                _state.value = _state.value.copy(
                    initialLoginUsername = credentials.username,
                    initialLoginPassword = credentials.password,
                )
                // Keep the modules of the stored snapshot when the login response omits them
                // and the snapshot belongs to the same user.
                val preservedModules = if (response.modules == null && fastResponse?.user?.username?.equals(response.user.username, ignoreCase = true) == true) {
                    response.copy(modules = fastResponse.modules)
                } else {
                    response
                }
                applySession(preservedModules)
                reportDeviceHealthAfterLogin(generation)
                // Runs as a separate coroutine after the session is applied. It receives the
                // generation so that a later login makes its me() result stale.
                hydrateSessionAfterLogin(generation)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                applyAndroidReleasePolicyFromError(error)
                rememberDeviceHealthError(error)
                // Falls back to a fixed message when the exception has no message of its own.
                _state.value = _state.value.copy(loading = false, error = error.message ?: "Login failed")
            }
    }

    fun nfcLogin(scan: NfcLoginScan) = viewModelScope.launch {
        val generation = ++authGeneration
        val previousState = _state.value
        val fastResponse = sessionSnapshotStore.load()
        sessionSnapshotStore.clear()
        resetRuntimeState()
        _state.value = signedOutState(previousState, true)
        runCatching { api.nfcLogin(scan.tagSerial, scan.tagKey) }
            .onSuccess { response ->
                if (generation != authGeneration) return@onSuccess
                applyAndroidReleasePolicy(response.clientPolicy)
                // Same same-user check as in login; the usernames are compared ignoring case.
                val completeResponse = if (response.modules == null && fastResponse?.user?.username?.equals(response.user.username, ignoreCase = true) == true) {
                    response.copy(modules = fastResponse.modules)
                } else {
                    response
                }
                applySession(completeResponse)
                reportDeviceHealthAfterLogin(generation)
                hydrateSessionAfterLogin(generation)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                applyAndroidReleasePolicyFromError(error)
                rememberDeviceHealthError(error)
                _state.value = _state.value.copy(loading = false, error = error.message ?: "NFC login failed")
            }
    }

    fun clearLoginError() {
        // Only while signed out; once a user is set, the error and notice are left untouched.
        if (_state.value.user == null) {
            _state.value = _state.value.copy(error = null, notice = null)
        }
    }

    private fun hydrateSessionAfterLogin(generation: Long) = viewModelScope.launch {
        runCatching { api.me() }
            .onSuccess { response ->
                if (generation == authGeneration) {
                    applySession(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, showError = false, generation = generation) }
    }

    fun refresh() = viewModelScope.launch {
        // With no signed-in user there is no session to refresh.
        if (_state.value.user == null) return@launch
        // Read without incrementing. A login started during the refresh makes this result stale,
        // while overlapping refreshes do not cancel each other.
        val generation = authGeneration
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.me() }
            .onSuccess { response ->
                if (generation == authGeneration) {
                    applySession(response)
                }
            }
            .onFailure { error -> handleSessionFailure(error, showError = true, generation = generation) }
    }
}
