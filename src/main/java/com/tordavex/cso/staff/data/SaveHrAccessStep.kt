/*
 * Sets a person's blocked flag, then returns a newly fetched HR snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveHrAccessStep(
    api: CsoApi,
    personId: String,
    blocked: Boolean,
): JsonObject {
    api.saveHrAccess(personId, blocked)
    return api.hrSnapshot()
}
