/*
 * Saves team performance conclusions and loads operation evaluation snapshots through CsoApi,
 * keeping all screen data in one MutableStateFlow of CsoUiState. Each call launches in
 * viewModelScope and marks the state as busy. It records authGeneration before the request, and
 * when the request ends it ignores the result if that value has changed. Otherwise it writes a new
 * copy of the state with the outcome.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CsoViewModel(private val api: CsoApi) : ViewModel() {

    private var authGeneration = 0L

    /**
     * Every update copies the current value, so fields not named in a copy call keep their
     * previous values.
     */
    private val _state = MutableStateFlow(CsoUiState())

    fun saveTeamPerformanceConclusion(
        request: TeamPerformanceConclusionWriteRequest,
        onComplete: (Boolean) -> Unit,
    ) = viewModelScope.launch {
        // Captured before the suspending API call so the handlers below can tell whether the auth
        // session changed while it ran.
        val generation = authGeneration
        _state.value = _state.value.copy(
            teamPerformanceSaving = true,
            teamPerformanceError = null,
            teamPerformanceSyncState = TeamPerformanceSyncState.SAVING,
        )
        runCatching { api.saveTeamPerformanceConclusion(request) }
            .onSuccess { response ->
                // Results that arrive after the auth session changed are dropped.
                if (generation != authGeneration) return@onSuccess
                val conclusion = response.conclusion
                // A call that returns normally but has ok false or no conclusion is treated as a
                // failure, and onComplete gets false.
                if (!response.ok || conclusion == null) {
                    _state.value = _state.value.copy(
                        teamPerformanceSaving = false,
                        teamPerformanceError = "The CEO conclusion was not confirmed by the server.",
                        teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                    )
                    onComplete(false)
                    return@onSuccess
                }
                val current = _state.value.teamPerformanceCompare?.conclusion
                // The saved item replaces any item with the same stepKey and is appended at the
                // end, so items A, B plus a saved B' gives A, B'.
                val updated = TeamPerformanceConclusion(
                    personId = request.personId,
                    monthKey = request.monthKey,
                    items = (current?.items ?: emptyList())
                        .filterNot { it.stepKey == conclusion.stepKey } + conclusion,
                )
                _state.value = _state.value.copy(
                    teamPerformanceCompare = _state.value.teamPerformanceCompare?.copy(conclusion = updated),
                    teamPerformanceSaving = false,
                    teamPerformanceError = null,
                    teamPerformanceSyncState = TeamPerformanceSyncState.SAVED,
                )
                onComplete(true)
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(
                    teamPerformanceSaving = false,
                    teamPerformanceError = error.message ?: "The CEO conclusion was not saved.",
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
                )
                onComplete(false)
            }
    }

    fun loadOperationEvaluations(periodKey: String) = viewModelScope.launch {
        // Returns before touching loading or error unless the operation evaluation module is
        // selected.
        if (_state.value.selectedModule != "OPERATION_EVALUATION") return@launch
        val generation = authGeneration
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { api.operationEvaluationsSnapshot(periodKey) }
            .onSuccess { snapshot ->
                if (generation != authGeneration) return@onSuccess
                mergeTargetedModules(snapshot)
                _state.value = _state.value.copy(
                    loading = false,
                )
            }
            .onFailure { error ->
                if (generation != authGeneration) return@onFailure
                _state.value = _state.value.copy(
                    loading = false,
                    error = error.message,
                )
            }
    }

}
