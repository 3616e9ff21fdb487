package com.tordavex.cso.staff.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.SecureBinary
import com.tordavex.cso.staff.data.moduleDefinition
import kotlinx.serialization.json.JsonObject

// The module screens that ModuleScreen routes to, in their first form: each shows its module's
// server data (read under the lowercased code, as the generic viewer does) with the JSON cards.

@Composable
private fun ModuleDataScreen(code: String, modules: JsonObject, modifier: Modifier, title: String = moduleDefinition(code).title) {
    ScreenList(title, "", modifier) { JsonCards(modules[code.lowercase()]) }
}

@Composable
fun ManagerCheckInScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("MANAGER_CHECKIN", modules, modifier)

@Composable
fun AttendanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("ATTENDANCE", modules, modifier)

// Serves both ROSTER and SHIFT_PLANNER, so it shows the selected one.
@Composable
fun ShiftPlannerScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, canEdit: Boolean, modifier: Modifier) = ModuleDataScreen(state.selectedModule, modules, modifier)

@Composable
fun ShiftsScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("SHIFTS", modules, modifier)

@Composable
fun SupportScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("SUPPORT", state.modules, modifier)

@Composable
fun FatimaScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("FATIMA_AI", state.modules, modifier)

@Composable
fun CompanyBackupsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("COMPANY_BACKUPS", state.modules, modifier)

@Composable
fun AttendanceCorrectionsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("ATTENDANCE_CORRECTIONS", state.modules, modifier)

@Composable
fun ShiftReportScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("SHIFT_REPORT", modules, modifier)

@Composable
fun RosterScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, canEdit: Boolean, modifier: Modifier) = ModuleDataScreen("ROSTER_BOARD", modules, modifier)

@Composable
fun MyPerformanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("MY_PERFORMANCE", modules, modifier)

@Composable
fun DynamicQrScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("QR_DISPLAY", state.modules, modifier)

@Composable
fun MyRosterScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("MY_ROSTER", modules, modifier)

@Composable
fun HrScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("HR", modules, modifier)

@Composable
fun FinanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("FIN", modules, modifier)

@Composable
fun MarketingScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("MKT", modules, modifier)

// Serves both NFC and CHECK, so it shows the selected one.
@Composable
fun WorkCheckScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen(state.selectedModule, modules, modifier)

@Composable
fun OperationsScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("OPS", modules, modifier)

@Composable
fun OrganizationScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("ORG", modules, modifier)

@Composable
fun HelpScreen(state: CsoUiState, modifier: Modifier) = ModuleDataScreen("HELP", state.modules, modifier)

@Composable
fun AccessScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("ADMIN", modules, modifier)

@Composable
fun FinesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("FINES", modules, modifier)

@Composable
fun SetupScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("SETUP", modules, modifier)

@Composable
fun PresentEmployeesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("PRESENT", modules, modifier)

@Composable
fun PerformanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("PERFORMANCE", modules, modifier)

@Composable
fun LibraryScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("LIBRARY", modules, modifier)

@Composable
fun AIUsageCostsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("AI_USAGE_COSTS", state.modules, modifier)

@Composable
fun OperationEvaluationScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("OPERATION_EVALUATION", modules, modifier)

@Composable
fun MyFinesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("MY_FINES", modules, modifier)

@Composable
fun TeamPerformanceScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("TEAM_PERFORMANCE", state.modules, modifier)

@Composable
fun CommandScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("COMMAND", modules, modifier)

@Composable
fun SecurityScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("SECURITY", modules, modifier)

@Composable
fun PasswordsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) = ModuleDataScreen("PASSWORDS", state.modules, modifier)

// Protected viewer for an opened attachment; for now it names the file and closes.
@Composable
fun SecureBinaryDialog(download: SecureBinary, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(csoText("PROTECTED VIEW"), fontWeight = FontWeight.Black) },
        text = { Text(download.fileName) },
        confirmButton = { TextButton(onDismiss) { Text(csoText("CLOSE"), fontWeight = FontWeight.Black) } },
    )
}
