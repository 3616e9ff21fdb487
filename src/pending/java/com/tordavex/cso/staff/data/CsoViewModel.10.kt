/*
 * Drives team-performance interview writes and comparisons against CsoApi, and publishes progress,
 * results and errors into one CsoUiState flow. Create and save share the teamPerformanceSaving
 * flag, so only one write runs at a time and a concurrent call gets null straight away. Each
 * coroutine snapshots authGeneration before it calls the server and changes state afterwards only
 * while that snapshot still matches. Comparison loads are keyed by a request string, so a repeated
 * identical request reuses what state already holds instead of calling the server.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CsoViewModel(private val api: CsoApi) : ViewModel() {
    /**
     * Single source of UI state; each update replaces it with a copy, so fields the update does
     * not name keep their values.
     */
    private val _state = MutableStateFlow(CsoUiState())
    /**
     * Compared with a snapshot taken at the start of each request; a mismatch means the response
     * belongs to an earlier session.
     */
    private var authGeneration = 0L
    /**
     * Cleared after each successful create or save, so any previously stored request key no longer
     * matches.
     */
    private var loadedTeamPerformanceRequest: String? = null

    /**
     * Posts a new draft and reports the created interview through onComplete, or null when busy,
     * rejected or failed.
     */
    fun createTeamPerformanceInterview(
        request: TeamPerformanceCreateRequest,
        onComplete: (TeamPerformanceInterview?) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            // Refuses to overlap with another create or save, both of which set this same flag
            // before calling the server.
            if (_state.value.teamPerformanceSaving) {
                onComplete(null)
                return@launch
            }
            // Results that arrive after the session changed are dropped.
            val generation = authGeneration
            _state.value = _state.value.copy(
                teamPerformanceSaving = true,
                teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
                error = null,
            )
            runCatching {
                api.createTeamPerformanceInterview(request)
            }.onSuccess { response ->
                if (generation == authGeneration) {
                    val interview = response.interview
                    // A response without an exception is not enough; ok must be true and an
                    // interview present, otherwise it becomes an error with a fixed message.
                    if (response.ok && interview != null) {
                        loadedTeamPerformanceRequest = null
                        _state.value = _state.value.copy(
                            teamPerformanceSaving = false,
                            teamPerformanceInterview = interview,
                            teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                            error = null,
                        )
                        onComplete(interview)
                    } else {
                        _state.value = _state.value.copy(
                            teamPerformanceSaving = false,
                            teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                            error = "The server did not create the interview draft.",
                        )
                        onComplete(null)
                    }
                }
            }.onFailure { throwable ->
                if (generation != authGeneration) return@onFailure
                // Uses the exception's own message and falls back to a generic one when it has
                // none.
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    error = throwable.message ?: "The interview draft could not be created.",
                )
                onComplete(null)
            }
        }
    }

    /**
     * Patches the answers and, when complete is true, follows with a completion call; any server
     * error in either step ends in the same onFailure branch.
     */
    fun saveTeamPerformanceInterview(
        interviewId: String,
        revision: Long,
        currentStepKey: String,
        answers: List<TeamPerformanceAnswerWriteRequest>,
        complete: Boolean,
        onComplete: (TeamPerformanceInterview?) -> Unit = {},
    ): Job {
        return viewModelScope.launch {
            if (_state.value.teamPerformanceSaving) {
                onComplete(null)
                return@launch
            }
            val generation = authGeneration
            _state.value = _state.value.copy(
                teamPerformanceSaving = true,
                teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
                error = null,
            )
            // Holds the patched draft, so that a failure in the later completion step still leaves
            // the synced draft in state.
            var savedInterview: TeamPerformanceInterview? = null
            runCatching {
                val draft = api.patchTeamPerformanceInterview(
                    interviewId,
                    TeamPerformancePatchRequest(revision, currentStepKey, answers),
                )
                val draftInterview = draft.interview
                if (!draft.ok || draftInterview == null) {
                    // Throwing sends a rejected patch into onFailure together with network errors.
                    throw IllegalArgumentException("The server did not confirm the interview draft.")
                }
                savedInterview = draftInterview
                if (complete) {
                    // Passes the revision the patch returned rather than the caller's revision, so
                    // completion targets the draft just written.
                    val completed = api.completeTeamPerformanceInterview(interviewId, draftInterview.revision)
                    val completedInterview = completed.interview
                    if (!completed.ok || completedInterview == null) {
                        throw IllegalArgumentException("The server did not complete the interview.")
                    }
                    completedInterview
                } else {
                    draftInterview
                }
            }.onSuccess { interview ->
                if (generation == authGeneration) {
                    loadedTeamPerformanceRequest = null
                    _state.value = _state.value.copy(
                        teamPerformanceSaving = false,
                        teamPerformanceInterview = interview,
                        teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                        error = null,
                    )
                    onComplete(interview)
                }
            }.onFailure { throwable ->
                if (generation != authGeneration) return@onFailure
                // Status 409 gets a dedicated message telling the user that the server copy
                // changed and the interview must be reopened before retrying.
                val conflict = throwable as? CsoApiException
                val message = if (conflict?.status == 409) {
                    "This draft changed on the server. Your local edits remain on screen, but were not saved. Reopen the interview before retrying."
                } else {
                    throwable.message ?: "The interview was not saved."
                }
                // When the patch succeeded but completion failed, the partial-success message
                // replaces the other messages; when the patch itself failed, the interview already
                // in state is kept.
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceInterview = savedInterview ?: _state.value.teamPerformanceInterview,
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    error = if (savedInterview != null && complete) {
                        "Draft synced, but completion failed: ${throwable.message ?: "server error"}"
                    } else {
                        message
                    },
                )
                onComplete(null)
            }
        }
    }

    /**
     * Loads a comparison for one person and keeps the result in state under a request key.
     */
    fun loadTeamPerformanceCompare(
        personId: String,
        interviewIds: List<String>,
        onComplete: (TeamPerformanceCompareResponse?) -> Unit = {},
    ): Job = viewModelScope.launch {
        // The key uses at most five ids, sorted, so their order does not matter: person p1 with
        // ids b,a gives p1:a,b, the same key as a,b.
        val request = "$personId:${interviewIds.take(5).sorted().joinToString(",")}"
        // A matching key returns the stored comparison, which is still null while the first load
        // for that key is running.
        if (_state.value.teamPerformanceCompareRequest == request) {
            onComplete(_state.value.teamPerformanceCompare)
            return@launch
        }
        val generation = authGeneration
        _state.value = _state.value.copy(
            teamPerformanceCompareLoading = true,
            teamPerformanceCompareRequest = request,
            teamPerformanceCompare = null,
            teamPerformanceCompareError = null,
        )
        runCatching {
            api.compareTeamPerformance(personId, TeamPerformanceCompareRequest(interviewIds))
        }.onSuccess { compare ->
            if (generation == authGeneration && _state.value.teamPerformanceCompareRequest == request) {
                _state.value = _state.value.copy(
                    teamPerformanceCompareLoading = false,
                    teamPerformanceCompare = compare,
                    teamPerformanceCompareError = null,
                )
            }
            // The callback receives the response even when the state was left untouched.
            onComplete(compare)
        }.onFailure { throwable ->
            if (generation == authGeneration && _state.value.teamPerformanceCompareRequest == request) {
                _state.value = _state.value.copy(
                    teamPerformanceCompareLoading = false,
                    teamPerformanceCompareError = throwable.message ?: "The saved interview comparison could not be loaded.",
                )
            }
            onComplete(null)
        }
    }
}
