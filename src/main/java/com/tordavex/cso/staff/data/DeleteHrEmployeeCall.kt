/*
 * Deletes an HR employee using the CEO password, then returns a freshly fetched HR snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun deleteHrEmployeeCall(model: CsoViewModel, personId: String, ceoPassword: String): JsonObject {
    model.api.deleteHrEmployee(personId, ceoPassword)
    return model.api.hrSnapshot()
}
