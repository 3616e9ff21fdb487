/*
 * Loads one month's fines and merges the returned modules into the model's state. A remembered
 * month key skips repeat loads unless forced. A request counter discards responses from superseded
 * requests.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal class FinesMonthCall(
    private val model: CsoViewModel,
    private val monthKey: String,
    private val force: Boolean,
) {
    suspend operator fun invoke() {
        // The key is set only on success, so a month that failed to load is retried on the next
        // call.
        if (!force && model.loadedFinesMonth == monthKey) return
        model.finesRequestGeneration += 1
        val requestGeneration = model.finesRequestGeneration
        model.setState { it.copy(loading = true, error = null) }
        runCatching {
            model.api.finesMonth(monthKey)
        }.onSuccess { data ->
            // A newer request has been started; drop this stale response
            if (requestGeneration != model.finesRequestGeneration) return@onSuccess
            model.loadedFinesMonth = monthKey
            val patch = data["modules"]?.jsonObject
            // Keys in the patch replace same-named modules and other modules stay, while a missing
            // "modules" field leaves them unchanged.
            model.setState { it.copy(modules = if (patch != null) JsonObject(it.modules + patch) else it.modules, loading = false, notice = null) }
        }.onFailure { error ->
            if (requestGeneration != model.finesRequestGeneration) return@onFailure
            model.setState { it.copy(error = error.message, loading = false) }
        }
    }
}
