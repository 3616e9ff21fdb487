/*
 * Keeps the CSO staff screen state in a single MutableStateFlow of CsoUiState and runs CsoApi
 * calls on viewModelScope. Each outcome is written back as a copy of the current state, so fields
 * set elsewhere are kept. Every request captures authGeneration when it starts. Payroll generation
 * and interview detail also increment their own counters, so a reply is applied only if no newer
 * request or sign-in change came in while it was in flight. Payroll export, performance period and
 * team board loads go to helper functions that receive this view model, and failures become
 * message text in the state.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CsoViewModel : ViewModel() {
    private val api = CsoApi()
    private val _state = MutableStateFlow(CsoUiState())
    /**
     * Compared with the value captured at launch; if they differ, the reply belongs to an earlier
     * sign-in and is dropped.
     */
    private var authGeneration = 0L
    /**
     * Incremented for each payroll generation. For example, two quick calls capture 1 and 2, so
     * when the first reply arrives late it sees 1 != 2 and is discarded.
     */
    private var payrollReportRequestGeneration = 0L
    private var teamPerformanceDetailGeneration = 0L

    fun generatePayrollReport(monthKey: String) = viewModelScope.launch {
        // A call made while another module is selected returns before touching any counter or
        // state.
        if (_state.value.selectedModule != "REPORTS") return@launch
        payrollReportRequestGeneration += 1
        val requestGeneration = payrollReportRequestGeneration
        val generation = authGeneration
        // Clears any prior export file and messages up front, so an export built from the previous
        // report cannot still be saved once the new one is loading.
        _state.value = _state.value.copy(
            error = null,
            notice = null,
            payrollReportLoading = true,
            payrollReportExport = null,
            payrollReportExportFileName = null
        )
        runCatching { api.generatePayrollReport(monthKey) }
            .onSuccess { response ->
                // Ignore responses that belong to a newer request or to an earlier sign-in
                if (requestGeneration != payrollReportRequestGeneration || generation != authGeneration) return@onSuccess
                val snapshot = parsePayrollReportResponse(response)
                if (snapshot == null) {
                    _state.value = _state.value.copy(
                        payrollReportLoading = false,
                        error = "Payroll Report response did not contain a generation snapshot"
                    )
                } else {
                    // A snapshot for a different month is reported as an error and not stored, so
                    // the previously shown snapshot stays in place.
                    if (snapshot.monthKey != monthKey) {
                        _state.value = _state.value.copy(
                            payrollReportLoading = false,
                            error = "Payroll Report received data for another month. Please generate again."
                        )
                    } else {
                        // Only a FINAL status gets the validated notice; any other status is shown
                        // as needing review.
                        _state.value = _state.value.copy(
                            payrollReportLoading = false,
                            payrollReportSnapshot = snapshot,
                            error = null,
                            notice = if (snapshot.status == "FINAL") {
                                "Payroll Report generated and validated"
                            } else {
                                "Payroll Report generated — review required"
                            }
                        )
                    }
                }
            }
            .onFailure { error ->
                if (requestGeneration != payrollReportRequestGeneration || generation != authGeneration) return@onFailure
                // error.message can be null, in which case loading still ends but no error text is
                // shown.
                _state.value = _state.value.copy(
                    payrollReportLoading = false,
                    error = error.message
                )
            }
    }

    fun exportPayrollReport(format: String) = viewModelScope.launch {
        exportPayrollReportRequest(format = format, viewModel = this@CsoViewModel)
    }

    /**
     * Clears the pending export once it has been handled; the notice changes only when saved is
     * true, otherwise the existing notice is kept.
     */
    fun finishPayrollExport(saved: Boolean) {
        _state.value = _state.value.copy(
            payrollReportExport = null,
            payrollReportExportFileName = null,
            notice = if (saved) "Payroll Report export saved" else _state.value.notice
        )
    }

    fun loadAttendanceCorrections() = viewModelScope.launch {
        val generation = authGeneration
        // Only the sign-in generation guards this load, so overlapping calls apply whichever
        // finishes last. Failures go to handleSessionFailure with the captured generation.
        runCatching { api.attendanceCorrections() }
            .onSuccess {
                if (generation == authGeneration) {
                    _state.value = _state.value.copy(error = null, attendanceCorrections = it)
                }
            }
            .onFailure { handleSessionFailure(it, true, generation) }
    }

    fun loadPerformancePeriod(periodKey: String, force: Boolean = false) = viewModelScope.launch {
        loadPerformancePeriodRequest(force = force, viewModel = this@CsoViewModel, periodKey = periodKey)
    }

    fun loadTeamPerformanceBoard(
        monthKey: String,
        branchId: String? = null,
        evaluatorId: String? = null,
        force: Boolean = false
    ) = viewModelScope.launch {
        loadTeamPerformanceBoardRequest(
            branchId = branchId,
            evaluatorId = evaluatorId,
            monthKey = monthKey,
            force = force,
            viewModel = this@CsoViewModel
        )
    }

    fun loadTeamPerformanceInterview(
        interviewId: String,
        onComplete: (TeamPerformanceInterview?) -> Unit = {}
    ) = viewModelScope.launch {
        val authSnapshot = authGeneration
        // Each detail request gets a new number, so only the most recently requested interview can
        // update the selection.
        teamPerformanceDetailGeneration += 1
        val detailGeneration = teamPerformanceDetailGeneration
        _state.value = _state.value.copy(
            teamPerformanceDetailLoading = true,
            teamPerformanceMessage = null,
            teamPerformanceSyncState = TeamPerformanceSyncState.LOADING
        )
        runCatching { api.teamPerformanceInterview(interviewId) }
            .onSuccess { response ->
                // Ignore responses that belong to a newer detail request or to an earlier sign-in
                if (detailGeneration != teamPerformanceDetailGeneration || authSnapshot != authGeneration) return@onSuccess
                val interview = response.interview
                // Both ok and a non-null interview are required; anything else shows an error and
                // passes null to the caller.
                if (response.ok && interview != null) {
                    _state.value = _state.value.copy(
                        teamPerformanceDetailLoading = false,
                        selectedTeamPerformanceInterview = interview,
                        teamPerformanceMessage = null,
                        teamPerformanceSyncState = TeamPerformanceSyncState.IDLE
                    )
                    // onComplete runs only for a current reply. A superseded or post-sign-in reply
                    // returns early, so that caller's callback is never invoked.
                    onComplete(interview)
                } else {
                    _state.value = _state.value.copy(
                        teamPerformanceDetailLoading = false,
                        teamPerformanceMessage = "Interview details were not returned by the server.",
                        teamPerformanceSyncState = TeamPerformanceSyncState.ERROR
                    )
                    onComplete(null)
                }
            }
            .onFailure { error ->
                if (detailGeneration != teamPerformanceDetailGeneration || authSnapshot != authGeneration) return@onFailure
                // Uses a fixed message when the exception has none, and still reports null through
                // onComplete.
                _state.value = _state.value.copy(
                    teamPerformanceDetailLoading = false,
                    teamPerformanceMessage = error.message ?: "Interview details could not be loaded.",
                    teamPerformanceSyncState = TeamPerformanceSyncState.ERROR
                )
                onComplete(null)
            }
    }

}
