/*
 * Turns each emitted NFC serial into a work check submission or confirmation, dropping scans while
 * one is in flight or awaiting confirmation. It shares Compose state holders for the armed action,
 * last serial, message and pending confirmation, and reads and writes them in place. Working,
 * break and timestamp values are fixed at construction.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.MutableState
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.requestedWorkScanAction
import kotlinx.coroutines.flow.FlowCollector

// Collects scanned NFC serials and submits or confirms the resulting work check action.
internal class WorkCheckScanCollector(
    private val state: CsoUiState,
    private val isWorking: Boolean,
    private val isOnBreak: Boolean,
    private val pendingImmediateConfirmation: MutableState<PendingAttendanceConfirmation?>,
    private val armedAction: MutableState<String?>,
    private val lastSerial: MutableState<String>,
    private val scanMessage: MutableState<String>,
    private val openCheckInAtMs: Long?,
    private val openBreakStartAtMs: Long?,
    private val viewModel: CsoViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Blocks a second scan from starting another submission while the first is unresolved.
        if (state.workScanInFlight || workCheckPendingConfirmation(pendingImmediateConfirmation) != null) return
        val requestedAction = requestedWorkScanAction(
            isWorking = isWorking,
            isOnBreak = isOnBreak,
            armedAction = workCheckArmedAction(armedAction)
        )
        // An armed action that yields no request during active work ignores the scan, leaving
        // serial and message unchanged.
        if (requestedAction == null && isWorking && !isOnBreak && workCheckArmedAction(armedAction) != null) return
        setWorkCheckLastSerial(lastSerial, value)
        setWorkCheckScanMessage(
            scanMessage = scanMessage,
            message = if (isOnBreak) "NFC scanned. Returning from break..." else "NFC scanned. Confirming..."
        )
        workCheckSubmitOrConfirm(
            isWorking = isWorking,
            isOnBreak = isOnBreak,
            openCheckInAtMs = openCheckInAtMs,
            openBreakStartAtMs = openBreakStartAtMs,
            viewModel = viewModel,
            pendingImmediateConfirmation = pendingImmediateConfirmation,
            scanMessage = scanMessage,
            requestedAction = requestedAction,
            method = "nfc",
            nfcSerial = value
        )
        // Disarming after the handoff means the next scan is evaluated with no armed action.
        setWorkCheckArmedAction(armedAction, null)
    }
}
