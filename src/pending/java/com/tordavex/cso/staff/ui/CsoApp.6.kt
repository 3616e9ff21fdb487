package com.tordavex.cso.staff.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.moduleDefinition

private fun isSelectorExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setSelectorExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun toggleSelectorExpanded(expanded: MutableState<Boolean>) {
    setSelectorExpanded(expanded, !isSelectorExpanded(expanded))
}

/**
 * The selector is collapsed before the action runs, so it stays closed even if the action throws.
 */
private fun closeThenInvoke(expanded: MutableState<Boolean>, action: () -> Unit) {
    setSelectorExpanded(expanded, false)
    action()
}

/**
 * Same close-first order as closeThenInvoke, applied to picking a module.
 */
private fun selectModule(select: (String) -> Unit, code: String, expanded: MutableState<Boolean>) {
    setSelectorExpanded(expanded, false)
    select(code)
}

// Routes the selected module code to its screen; unknown codes fall back to the generic module view.
@Composable
private fun ModuleScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val modules = state.modules
    val code = state.selectedModule
    // Codes match case-sensitively. "NFC" and "CHECK" share one screen, and both chat codes share
    // TriChatScreen with their own channel key and title. The fallback reads module data under the
    // lowercased code.
    when (code) {
        "MANAGER_CHECKIN" -> ManagerCheckInScreen(modules, state, vm, modifier)
        "ATTENDANCE" -> AttendanceScreen(modules, state, vm, modifier)
        "ROSTER" -> {
            // Editing is gated on the "ROSTER" entry in editNav, not on this module's own code; a
            // null user or editNav yields false, so the screen opens read-only.
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            ShiftPlannerScreen(modules, state, vm, canEdit, modifier)
        }
        "SHIFTS" -> ShiftsScreen(modules, state, vm, modifier)
        "SUPPORT" -> SupportScreen(state, vm, modifier)
        "FATIMA_AI" -> FatimaScreen(state, vm, modifier)
        "COMPANY_BACKUPS" -> CompanyBackupsScreen(state, vm, modifier)
        "ATTENDANCE_CORRECTIONS" -> AttendanceCorrectionsScreen(state, vm, modifier)
        "SHIFT_REPORT" -> ShiftReportScreen(modules, state, vm, modifier)
        "ROSTER_BOARD" -> {
            // The board uses the same "ROSTER" edit gate as the planner.
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            RosterScreen(modules, state, vm, canEdit, modifier)
        }
        "MY_PERFORMANCE" -> MyPerformanceScreen(modules, state, vm, modifier)
        "QR_DISPLAY" -> DynamicQrScreen(state, vm, modifier)
        "MY_ROSTER" -> MyRosterScreen(modules, state, vm, modifier)
        "TRICHAT" -> TriChatScreen(state, vm, "TRICHAT", "Caffeine Team", modifier)
        "HR" -> HrScreen(modules, state, vm, modifier)
        "FIN" -> FinanceScreen(modules, state, vm, modifier)
        "MKT" -> MarketingScreen(modules, state, vm, modifier)
        "NFC", "CHECK" -> WorkCheckScreen(modules, state, vm, modifier)
        "OPS" -> OperationsScreen(modules, state, vm, modifier)
        "ORG" -> OrganizationScreen(modules, state, vm, modifier)
        "SHIFT_PLANNER" -> {
            // Same screen and same "ROSTER" gate as the "ROSTER" code, so both codes behave
            // identically.
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            ShiftPlannerScreen(modules, state, vm, canEdit, modifier)
        }
        "HELP" -> HelpScreen(state, modifier)
        "ADMIN" -> AccessScreen(modules, state, vm, modifier)
        "FINES" -> FinesScreen(modules, state, vm, modifier)
        "SETUP" -> SetupScreen(modules, state, vm, modifier)
        "PRESENT" -> PresentEmployeesScreen(modules, state, vm, modifier)
        "PERFORMANCE" -> PerformanceScreen(modules, state, vm, modifier)
        "OPERATION_CHAT" -> TriChatScreen(state, vm, "OPERATION_CHAT", "OPERATION Chat", modifier)
        "LIBRARY" -> LibraryScreen(modules, state, vm, modifier)
        "AI_USAGE_COSTS" -> AIUsageCostsScreen(state, vm, modifier)
        "OPERATION_EVALUATION" -> OperationEvaluationScreen(modules, state, vm, modifier)
        "MY_FINES" -> MyFinesScreen(modules, state, vm, modifier)
        "TEAM_PERFORMANCE" -> TeamPerformanceScreen(state, vm, modifier)
        "COMMAND" -> CommandScreen(modules, state, vm, modifier)
        "SECURITY" -> SecurityScreen(modules, state, vm, modifier)
        "REPORTS" -> PayrollReportScreen(state, vm, modifier)
        "PASSWORDS" -> PasswordsScreen(state, vm, modifier)
        else -> PeopleModuleScreen(
            csoCopy(moduleDefinition(state.selectedModule).title, state.language),
            modules[state.selectedModule.lowercase()],
            modifier
        )
    }
}
