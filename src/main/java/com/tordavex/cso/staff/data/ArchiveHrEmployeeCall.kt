/*
 * Archives one HR employee, then fetches and returns a fresh HR snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun archiveHrEmployeeCall(model: CsoViewModel, personId: String): JsonObject {
    model.api.archiveHrEmployee(personId)
    return model.api.hrSnapshot()
}
