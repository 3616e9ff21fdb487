/*
 * Saves a person's account with a trimmed username and an unchanged password, then returns a fresh
 * HR snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveHrEmployeeAccountStep(
    api: CsoApi,
    personId: String,
    username: String,
    password: String,
): JsonObject {
    api.saveHrEmployeeAccount(personId, HrEmployeeAccountRequest(username.trim(), password))
    return api.hrSnapshot()
}
