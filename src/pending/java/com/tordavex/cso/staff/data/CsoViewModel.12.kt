/*
 * Drives the staff screens from one shared UI state flow. Each public method launches a coroutine
 * in viewModelScope, calls the API and hands the returned snapshot to mergeTargetedModules. The
 * generation read at launch is compared with authGeneration before any result touches state, so
 * replies that land after it changes are dropped. Fines months are kept in an in-memory cache. The
 * refresh methods only fetch while their module is selected.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class CsoViewModel(private val api: CsoApi) : ViewModel() {
  private val _state = MutableStateFlow(CsoUiState(backendUrl = ""))
  // Responses are only applied while the auth generation they were started in is still current.
  private var authGeneration = 0L

  fun saveOperationEvaluation(personId: String, evaluationDate: String, fields: JsonObject, periodKey: String) = viewModelScope.launch {
    val generation = authGeneration
    _state.value = _state.value.copy(loading = true, error = null)
    runCatching {
      // Save and re-fetch share one runCatching, so a failed save skips the snapshot and both
      // errors take the same path.
      api.saveOperationEvaluation(personId, evaluationDate, fields)
      api.operationEvaluationsSnapshot(periodKey)
    }.onSuccess { snapshot ->
      if (generation == authGeneration) {
        mergeTargetedModules(snapshot)
        _state.value = _state.value.copy(loading = false, notice = "Evaluation saved with server timestamp")
      }
    }.onFailure { if (generation == authGeneration) _state.value = _state.value.copy(loading = false, error = it.message) }
  }

  fun loadFinesMonth(monthKey: String, force: Boolean = false) = viewModelScope.launch {
    // Only the first seven characters are kept, so keys that share that prefix share one cache
    // entry and one request.
    val normalized = monthKey.take(7)
    val generation = authGeneration
    // Only forced loads show loading; a cache hit returns at once, without a generation check.
    if (force) _state.value = _state.value.copy(loading = true, error = null)
    val cached = finesMonthCache[normalized]
    if (cached != null) {
      mergeTargetedModules(cached)
      if (force) _state.value = _state.value.copy(loading = false, error = null)
      return@launch
    }
    runCatching { api.finesMonthSnapshot(normalized) }.onSuccess {
      if (generation == authGeneration) {
        // When the cache is full it is emptied rather than trimmed, so it never holds more than
        // the maximum.
        if (finesMonthCache.size >= MAX_FINES_MONTH_CACHE_ENTRIES) finesMonthCache.clear()
        finesMonthCache[normalized] = it
        mergeTargetedModules(it)
        if (force) _state.value = _state.value.copy(loading = false, error = null)
      }
    }.onFailure { if (generation == authGeneration) _state.value = _state.value.copy(loading = false, error = it.message ?: "Could not load fines") }
  }

  fun refreshRoster() = viewModelScope.launch {
    // Any other module returns silently, with no request and no state change.
    if (_state.value.selectedModule !in setOf("ROSTER", "ROSTER_BOARD", "SHIFT_PLANNER", "MY_ROSTER", "SHIFT_REPORT", "SHIFTS")) return@launch
    val generation = authGeneration
    // SHIFT_REPORT maps to "report", while ROSTER, SHIFT_PLANNER and SHIFTS pass a null scope.
    val scope = when (_state.value.selectedModule) { "ROSTER_BOARD" -> "board"; "SHIFT_REPORT" -> "report"; "MY_ROSTER" -> "my"; else -> null }
    // Failures go to handleSessionFailure, not into the error field directly.
    runCatching { api.rosterSnapshot(scope) }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }

  fun refreshShifts() = viewModelScope.launch {
    if (_state.value.selectedModule != "SHIFTS") return@launch
    val generation = authGeneration
    runCatching { api.shiftsSnapshot() }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }

  fun refreshHr() = viewModelScope.launch {
    if (_state.value.selectedModule != "HR") return@launch
    val generation = authGeneration
    runCatching { api.hrSnapshot() }.onSuccess { if (generation == authGeneration) mergeTargetedModules(it) }.onFailure { handleSessionFailure(it, false, generation) }
  }
}
