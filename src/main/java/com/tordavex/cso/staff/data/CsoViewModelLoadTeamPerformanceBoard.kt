/*
 * Loads the team performance board for a month, an optional branch and an optional evaluator, and
 * publishes the loading, error and result states into the shared state. Responses are dropped if a
 * newer board request has started or the auth generation has changed since the call began.
 */
package com.tordavex.cso.staff.data

internal suspend fun CsoViewModel.loadTeamPerformanceBoardRequest(
    branchId: String?,
    evaluatorId: String?,
    monthKey: String,
    force: Boolean,
) {
    val branch = branchId?.takeIf { it.isNotBlank() }
    val evaluator = evaluatorId?.takeIf { it.isNotBlank() }
    val requestKey = listOf(monthKey, branch.orEmpty(), evaluator.orEmpty()).joinToString("\u0000")
    if (!force && loadedTeamPerformanceRequest == requestKey) return
    // Captured so that a response arriving after authGeneration changes is ignored.
    val session = authGeneration
    val requestGeneration = ++teamPerformanceBoardGeneration
    teamPerformanceMonthKey = monthKey
    teamPerformanceBranchId = branch
    teamPerformanceEvaluatorId = evaluator
    _state.value = _state.value.copy(
        teamPerformanceSyncState = TeamPerformanceSyncState.LOADING,
        // Keep the previous board only while it still belongs to this exact filter set.
        teamPerformanceBoard = if (loadedTeamPerformanceRequest == requestKey) _state.value.teamPerformanceBoard else null,
        teamPerformanceLoading = true,
        teamPerformanceError = null,
    )
    runCatching { api.teamPerformanceBoard(monthKey, branch, evaluator) }.onSuccess { board ->
        if (requestGeneration != teamPerformanceBoardGeneration || session != authGeneration) return@onSuccess
        if (!board.ok) {
            _state.value = _state.value.copy(
                teamPerformanceLoading = false,
                teamPerformanceError = "Team Performance was not accepted by the server.",
                teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
            )
            return@onSuccess
        }
        // The key is recorded only for an accepted board, so after a rejected or failed request
        // the next unforced call tries again.
        loadedTeamPerformanceRequest = requestKey
        _state.value = _state.value.copy(
            teamPerformanceBoard = board,
            teamPerformanceLoading = false,
            teamPerformanceError = null,
            teamPerformanceSyncState = TeamPerformanceSyncState.IDLE,
        )
    }.onFailure { error ->
        if (requestGeneration == teamPerformanceBoardGeneration && session == authGeneration) {
            _state.value = _state.value.copy(
                teamPerformanceLoading = false,
                teamPerformanceError = error.message ?: "Team Performance could not be loaded.",
                teamPerformanceSyncState = TeamPerformanceSyncState.ERROR,
            )
        }
    }
}
