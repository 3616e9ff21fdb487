package com.tordavex.cso.staff.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PayrollReportSnapshot
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import com.tordavex.cso.staff.ui.theme.csoRed
import java.time.YearMonth

private val PayrollNavy = Color(0xFF0B3A67)

private val PayrollFormula = Color(0xFFEAF7EF)

private val PayrollWarning = Color(0xFFFFF1D6)

@Composable
fun LazyItemScope.errorMessageItem(message: String) {
    PayrollMessageCard(message, csoRed, Color(0xFFFFECEC))
}

@Composable
fun LazyItemScope.promptItem(language: String) {
    PayrollMessageCard(
        csoCopy(
            "Press GENERATE to reload HR, roster, effective attendance, corrections and DSC overrides from the server.",
            language
        ),
        PayrollNavy,
        Color.White
    )
}

@Composable
fun LazyItemScope.snapshotStatusItem(
    snapshot: PayrollReportSnapshot,
    language: String
) {
    PayrollSnapshotStatus(snapshot, language)
}

@Composable
fun LazyItemScope.exportActionsItem(
    snapshot: PayrollReportSnapshot,
    state: CsoUiState,
    language: String,
    model: CsoViewModel
) {
    // The loading format comes from UI state, so the export buttons can show which export is still
    // running.
    PayrollExportActions(
        snapshot, state.payrollExportLoadingFormat, language, model::exportPayrollReport
    )
}

@Composable
fun LazyItemScope.workReportItem(
    language: String,
    snapshot: PayrollReportSnapshot
) {
    PayrollSectionTitle(
        csoCopy("1. WORK REPORT — SALARY BASE", language),
        csoCopy(
            "Planned and real work, lateness, attendance statuses and the server-calculated monthly DSC total.",
            language
        )
    )
    Spacer(Modifier.height(8.dp))
    PayrollWorkTable(snapshot.workRows, language)
}

@Composable
fun LazyItemScope.salaryCutsItem(
    language: String,
    snapshot: PayrollReportSnapshot,
    month: YearMonth,
    state: MutableState<PayrollSalaryCutRow?>
) {
    PayrollSectionTitle(
        csoCopy("2. SALARY CUTS REPORT", language),
        csoCopy(
            "Each employee and calendar day. Blank = unresolved; 0 = reviewed with no cut.",
            language
        )
    )
    Spacer(Modifier.height(8.dp))
    PayrollDscLegend(language)
    Spacer(Modifier.height(8.dp))
    // Tapping a row in the matrix stores that row in the caller's state. Writing null through
    // clearSelectedSalaryCutRow clears the selection again.
    PayrollSalaryCutMatrix(snapshot, month, language) { state.value = it }
}

@Composable
fun LazyItemScope.validationItem(
    snapshot: PayrollReportSnapshot,
    language: String
) {
    PayrollValidationCard(snapshot, language)
}

/**
 * Null means no salary-cut row is selected.
 */
private fun clearSelectedSalaryCutRow(state: MutableState<PayrollSalaryCutRow?>) {
    state.value = null
}

@Composable
private fun PayrollSnapshotStatus(snapshot: PayrollReportSnapshot, language: String) {
    // Only a final snapshot that also passed validation is shown as accepted.
    val accepted = snapshot.status == "FINAL" && snapshot.validation.status == "VALID"
    // Green when accepted, amber otherwise. The same accent is used for the status title and, at
    // 28% alpha, for the border, so the two always match.
    val accent = if (accepted) Color(0xFF167A3F) else Color(0xFFB85C00)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = if (accepted) PayrollFormula else PayrollWarning,
        shape = RoundedCornerShape(7.dp),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.28f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                csoCopy(snapshot.status, language),
                color = accent,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "${csoCopy("Generated", language)}: ${
                    payrollGeneratedLabel(
                        snapshot.generatedAtMs,
                        language
                    )
                }", fontWeight = FontWeight.Bold
            )
            Text(
                "${csoCopy("Employees", language)}: ${
                    csoDigits(
                        snapshot.employeeCount.toString(),
                        language
                    )
                }",
                color = Color.DarkGray
            )
            // The generation ID is kept to one line and cut with an ellipsis, so a long ID cannot
            // push the card taller.
            Text(
                "ID: ${snapshot.generationId}",
                color = Color.Gray,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
