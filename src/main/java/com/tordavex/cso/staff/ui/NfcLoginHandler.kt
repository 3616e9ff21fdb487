/*
 * Handles each NFC login scan by clearing the shared waiting flag, then passing the scan to the
 * login callback.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.MutableState
import com.tordavex.cso.staff.data.NfcLoginScan

private class NfcLoginHandler(private val onNfcLogin: (NfcLoginScan) -> Unit, private val waitingForNfc: MutableState<Boolean>){
    suspend fun handle(scan: NfcLoginScan): Unit {
        waitingForNfc.value = false
        onNfcLogin(scan)
    }
}
