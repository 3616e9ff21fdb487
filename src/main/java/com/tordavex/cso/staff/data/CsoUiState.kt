/*
 * Gathers the screen state into one immutable value: the signed-in user, raw JSON results, typed
 * snapshots for payroll, training media and team performance, and per-feature loading, error and
 * in-flight flags. As a data class with a default for every field, a new state comes from copy
 * with only the changed fields, and equality compares every field.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

/**
 * Calling CsoUiState() with no arguments gives a state with nothing loaded: nullable results are
 * null, lists, sets and maps are empty, pendingAttendanceSyncCount is 0, flags are false, language
 * is EN and teamPerformanceSyncState is IDLE. Several features keep a result, a loading flag and a
 * nullable error as separate fields, so nothing here keeps them consistent with one another.
 * ticketMutationInFlightIds is a Set, so adding an id already present leaves it unchanged.
 */
data class CsoUiState(
    val user: CsoUser? = null,
    val modules: JsonObject = JsonObject(emptyMap()),
    val selectedModule: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val language: String = "EN",
    val dynamicQr: JsonObject? = null,
    val dynamicQrLoading: Boolean = false,
    val dynamicQrError: String? = null,
    val libraryAnswer: JsonObject? = null,
    val trainingMediaManifest: TrainingMediaManifest? = null,
    val trainingMediaLoading: Boolean = false,
    val trainingMediaError: String? = null,
    val secureBinary: SecureBinary? = null,
    val payrollReport: PayrollReportSnapshot? = null,
    val payrollReportLoading: Boolean = false,
    val payrollExportLoadingFormat: String? = null,
    val payrollExport: SecureBinary? = null,
    val aiUsage: JsonObject? = null,
    val companyBackups: JsonObject? = null,
    val companyBackupTokens: Map<String, String> = emptyMap(),
    val companyBackupBinary: SecureBinary? = null,
    val executiveDataLoading: Boolean = false,
    val teamPerformanceBoard: TeamPerformanceBoardResponse? = null,
    val teamPerformanceInterview: TeamPerformanceInterview? = null,
    val teamPerformanceCompare: TeamPerformanceCompareResponse? = null,
    val teamPerformanceLoading: Boolean = false,
    val teamPerformanceSaving: Boolean = false,
    val teamPerformanceError: String? = null,
    val teamPerformanceSyncState: TeamPerformanceSyncState = TeamPerformanceSyncState.IDLE,
    val socialSummary: JsonObject? = null,
    val screenshotAttempts: List<JsonObject> = emptyList(),
    val loginAttempts: List<JsonObject> = emptyList(),
    val pendingTicketId: String? = null,
    val triChatMessages: List<TriChatMessage> = emptyList(),
    val triChatOnline: Boolean = false,
    val triChatSending: Boolean = false,
    val triChatImportantMode: Boolean = false,
    val ticketCreateInFlight: Boolean = false,
    val ticketMutationInFlightIds: Set<String> = emptySet(),
    val liveAttendance: JsonObject? = null,
    val attendanceCorrections: JsonObject? = null,
    val managerCheckInResult: JsonObject? = null,
    val managerCheckInInFlight: Boolean = false,
    val attendanceServerTimeMs: Long? = null,
    val workScanInFlight: Boolean = false,
    val lastWorkScanAction: String? = null,
    val pendingAttendanceSyncCount: Int = 0,
    val attendanceSyncMessage: String? = null,
    val usingCachedSession: Boolean = false,
    val supportWhatsappUrl: String? = null,
    val passwordAccounts: List<JsonObject> = emptyList(),
    val passwordAccountsLoading: Boolean = false,
    val passwordResetInFlight: Boolean = false,
    val savedLoginUsername: String = "",
    val savedLoginPassword: String = "",
    val androidUpdate: AndroidUpdateRequirement? = null,
)
