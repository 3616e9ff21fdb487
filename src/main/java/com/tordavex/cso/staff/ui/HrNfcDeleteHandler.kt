/*
 * Runs after an NFC tag is scanned to confirm deleting an HR employee. It ends the wait for a
 * scan, asks the view model to delete the employee using the tag's serial and key, then clears the
 * pending candidate and the selection.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.MutableState

import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.NfcLoginScan

import kotlinx.serialization.json.JsonObject

internal class HrNfcDeleteHandler(
    private val viewModel: CsoViewModel,
    private val employee: JsonObject,
    private val waitingForDeleteNfc: MutableState<Boolean>,
    private val deleteCandidate: MutableState<JsonObject?>,
    private val selectedId: MutableState<String>,
) : suspend (NfcLoginScan) -> Unit {
    override suspend fun invoke(scan: NfcLoginScan) {
        waitingForDeleteNfc.value = false
        // An employee with no id is passed as an empty string.
        viewModel.deleteHrEmployeeWithNfc(employee.text("id").orEmpty(), scan.tagSerial, scan.tagKey)
        deleteCandidate.value = null
        selectedId.value = ""
    }
}
