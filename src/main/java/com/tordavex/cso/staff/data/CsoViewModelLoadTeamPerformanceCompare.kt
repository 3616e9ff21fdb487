/*
 * Requests a comparison of two or three interviews for one person, stores the result in the shared
 * state and reports it, or null, through onComplete. Responses from a superseded compare request
 * or from an earlier auth generation are dropped without calling onComplete.
 */
package com.tordavex.cso.staff.data

internal suspend fun CsoViewModel.loadTeamPerformanceCompareRequest(
    interviewIds: List<String>,
    personId: String,
    onComplete: (TeamPerformanceCompareResponse?) -> Unit,
) {
    // Duplicates are removed before the first three are kept, so ["a","a","b","c","d"] becomes
    // ["a","b","c"], while ["a","a"] shrinks to one id and is rejected.
    val ids = interviewIds.distinct().take(3)
    if (ids.size < 2 || ids.size >= 4) {
        _state.value = _state.value.copy(
            teamPerformanceError = "Choose two or three interviews to compare.",
        )
        onComplete(null)
        return
    }
    val session = authGeneration
    val requestGeneration = ++teamPerformanceCompareGeneration
    _state.value = _state.value.copy(
        teamPerformanceLoading = true,
        teamPerformanceError = null,
        teamPerformanceSyncState = TeamPerformanceSyncState.LOADING,
    )
    // Each outcome that is still current calls onComplete once: with null when the request is
    // rejected or fails, and with the comparison when it is accepted. A superseded response calls
    // nothing, so a caller may never hear back.
    runCatching { api.compareTeamPerformance(personId, ids) }.onSuccess { comparison ->
        if (requestGeneration != teamPerformanceCompareGeneration || session != authGeneration) return@onSuccess
        if (!comparison.ok) {
            _state.value = _state.value.copy(
                teamPerformanceLoading = false,
                teamPerformanceError = "The comparison was not accepted by the server.",
                teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
            )
            onComplete(null)
            return@onSuccess
        }
        _state.value = _state.value.copy(
            teamPerformanceLoading = false,
            teamPerformanceError = null,
            teamPerformanceCompare = comparison,
            teamPerformanceSyncState = TeamPerformanceSyncState.IDLE,
        )
        onComplete(comparison)
    }.onFailure { error ->
        if (requestGeneration == teamPerformanceCompareGeneration && session == authGeneration) {
            _state.value = _state.value.copy(
                teamPerformanceLoading = false,
                teamPerformanceError = error.message ?: "The comparison could not be loaded.",
                teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
            )
            onComplete(null)
        }
    }
}
