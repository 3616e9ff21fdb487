/*
 * Saves a batch of evaluations for one person and period, then returns that period's performance
 * data.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun CsoViewModel.saveEvaluationsRequest(
    values: Map<String, String>,
    periodKey: String,
    personId: String,
): JsonObject {
            // Each entry becomes one request with its key as the label, so an empty map sends an
            // empty list.
            val requests = values.map { (key, value) ->
                EvaluationWriteRequest(
                    personId = personId,
                    label = key,
                    value = value,
                    periodKey = periodKey,
                )
            }
            api.saveEvaluations(requests)
            return api.performancePeriod(periodKey)
}
