/*
 * Holds one observable view state and coroutine operations that call the API for team performance
 * reports and company backups. Each operation snapshots the session counter before its call and
 * writes results back only if that counter is unchanged afterward. Creating a backup stores a job
 * id to download token pair in state, and downloadCompanyBackup needs that pair later.
 * finishCompanyBackupSave clears the fetched file once the caller has handled it.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Coroutine-backed operations that download team performance reports and handle company backups,
// updating the view state as each one starts, succeeds or fails.
class CsoViewModel(
    private val api: CsoApi,
) : ViewModel() {
    /**
     * Every update replaces the whole state through copy on the current value, so fields set by
     * other operations are kept.
     */
    private val _state = MutableStateFlow(CsoUiState())

    // Results that arrive after the session changed are dropped.
    private var authGeneration = 0L

    /**
     * Unlike the other operations, this one suspends and returns or throws instead of writing
     * state. A null user or a missing nav entry fails before any network call, and a counter
     * change during the download turns the result into an exception.
     */
    suspend fun downloadTeamPerformanceReport(monthKey: String?, branchId: String?, evaluatorId: String?, format: String?): SecureBinary {
        val generation = authGeneration
        val user = _state.value.user
        if (user?.nav?.contains("TEAM_PERFORMANCE") != true) throw IllegalStateException("Team Performance access is required")
        val result = api.downloadTeamPerformanceReport(monthKey, branchId, evaluatorId, format)
        if (generation != authGeneration) throw IllegalStateException("Session changed. Please create the report again.")
        return result
    }

    fun loadCompanyBackups(): Job = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(loadingBackups = true, error = null)
        // runCatching turns any API failure into an error message in state. The loading flag is
        // cleared on both paths, but only while the session is unchanged.
        runCatching { api.companyBackups() }
            .onSuccess { page ->
                if (generation == authGeneration) _state.value = _state.value.copy(loadingBackups = false, backups = page)
            }
            .onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        loadingBackups = false,
                        error = error.message,
                    )
                }
            }
    }

    fun createCompanyBackup(scopes: List<String>, monthFrom: String, monthTo: String): Job = viewModelScope.launch {
        val generation = authGeneration
        _state.value = _state.value.copy(loadingBackups = true, error = null)
        runCatching { api.createCompanyBackup(scopes, monthFrom, monthTo) }
            .onSuccess { task ->
                if (generation == authGeneration) {
                    // Missing or non-text fields become empty strings, so a response that lacks
                    // either the job id or the token adds no entry to the token map.
                    val jobId = task["job"]?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull.orEmpty()
                    val token = task["downloadToken"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    _state.value = _state.value.copy(
                        loadingBackups = false,
                        notice = "Preparing backup",
                        companyBackupTokens =
                            if (jobId.isBlank() || token.isBlank()) {
                                _state.value.companyBackupTokens
                            } else {
                                // Adding a pair replaces any token already stored for the same job
                                // id, so {a=t1} + (a to t2) gives {a=t2}.
                                _state.value.companyBackupTokens + (jobId to token)
                            },
                    )
                    // Refreshes the list so the new job shows up. This launches a separate
                    // coroutine, which sets the loading flag again.
                    loadCompanyBackups()
                }
            }
            .onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        loadingBackups = false,
                        error = error.message,
                    )
                }
            }
    }

    fun downloadCompanyBackup(jobId: String, fileName: String): Job = viewModelScope.launch {
        // With no stored token for this job, the call does nothing: it sets no loading flag and no
        // error.
        val token = _state.value.companyBackupTokens[jobId] ?: return@launch
        val generation = authGeneration
        // Clearing the previous download first keeps a stale file from being offered while the new
        // one loads.
        _state.value = _state.value.copy(loadingBackups = true, error = null, companyBackupDownload = null)
        runCatching { api.downloadCompanyBackup(jobId, token, fileName) }
            .onSuccess { binary ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(loadingBackups = false, companyBackupDownload = binary)
                }
            }.onFailure { error ->
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(
                        loadingBackups = false,
                        error = error.message,
                    )
                }
            }
    }

    fun finishCompanyBackupSave(saved: Boolean) {
        // When the file was not saved, the existing notice is kept. The download is cleared either
        // way, so it is not offered again.
        _state.value = _state.value.copy(
            notice = if (saved) "Company backup saved" else _state.value.notice,
            companyBackupDownload = null,
        )
    }

}
