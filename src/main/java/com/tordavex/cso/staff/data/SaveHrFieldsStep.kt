/*
 * Saves one person's map of HR fields, then returns a newly fetched HR snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveHrFieldsStep(
    api: CsoApi,
    personId: String,
    fields: Map<String, String>,
): JsonObject {
    api.saveHrFields(personId, fields)
    return api.hrSnapshot()
}
