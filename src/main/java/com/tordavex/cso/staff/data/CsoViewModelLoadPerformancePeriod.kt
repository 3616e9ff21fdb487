/*
 * Loads one performance period's modules and merges them into the shared state, skipping a period
 * already loaded unless forced; a generation counter discards responses overtaken by a newer call.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal suspend fun CsoViewModel.loadPerformancePeriodRequest(force: Boolean, periodKey: String) {
    if (!force && loadedPerformancePeriod == periodKey) return
    val requestGeneration = ++performanceRequestGeneration
    _state.value = _state.value.copy(loading = true, error = null)
    runCatching { api.performancePeriod(periodKey) }.onSuccess { payload ->
        if (requestGeneration != performanceRequestGeneration) return@onSuccess
        loadedPerformancePeriod = periodKey
        val modules = payload["modules"]?.jsonObject
        // Incoming module keys overwrite existing ones of the same name, and keys not returned are
        // kept, so modules from earlier periods persist.
        _state.value = _state.value.copy(
            modules = if (modules != null) JsonObject(_state.value.modules + modules) else _state.value.modules,
            loading = false,
            notice = null,
        )
    }.onFailure { error ->
        if (requestGeneration == performanceRequestGeneration) _state.value = _state.value.copy(error = error.message, loading = false)
    }
}
