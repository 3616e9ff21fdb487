/*
 * Removes an HR employee with an NFC tag serial and key, then reloads HR data.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal class DeleteHrEmployeeWithNfcCall(
    private val model: CsoViewModel,
    private val personId: String,
    private val tagSerial: String,
    private val tagKey: String,
) {
    suspend operator fun invoke(): JsonObject {
        model.api.deleteHrEmployeeWithNfc(personId, tagSerial, tagKey)
        // The delete's response is dropped, and callers get this fresh snapshot instead.
        return model.api.hrSnapshot()
    }
}
