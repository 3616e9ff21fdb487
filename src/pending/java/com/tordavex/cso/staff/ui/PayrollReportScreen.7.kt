package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import com.tordavex.cso.staff.data.PayrollValidationIssue

@Composable
private fun PayrollIssueGroup(title: String, issues: List<PayrollValidationIssue>, color: Color, language: String) {
    // An empty group returns before drawing anything, so no header with a zero count appears.
    if (issues.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title + " (${csoDigits(issues.size.toString(), language)})",
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
        // Blank name, date or shift parts are dropped before joining. For example, name "N", blank
        // date and shift "S1" give "N · S1: message".
        issues.forEach { issue ->
            val identity = listOf(issue.employeeName, issue.dateKey, issue.shiftId)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // When every identity part is blank, the bullet shows only the message, with no stray
            // colon.
            val prefix = if (identity.isBlank()) "" else "$identity: "
            Text(
                text = "• $prefix${issue.message}",
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }
}

@Composable
private fun PayrollCutDetailDialog(row: PayrollSalaryCutRow, language: String, onClose: () -> Unit) {
    // Dismissing the dialog and pressing close both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${row.name} · ${row.dateKey}", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // The daily salary cut line is always shown, and a null value reads as unresolved.
                // The optional lines below are omitted when null or blank.
                PayrollDetailLine(
                    csoCopy("Daily salary cut", language),
                    row.effectiveDsc?.let { payrollDscLabel(it) } ?: csoCopy("Blank — unresolved", language)
                )
                PayrollDetailLine(csoCopy("Status", language), csoCopy(row.status, language))
                row.calculatedDsc?.let {
                    PayrollDetailLine(csoCopy("Calculated DSC", language), payrollDscLabel(it))
                }
                row.lateSeconds?.let {
                    PayrollDetailLine(csoCopy("Late", language), payrollSecondsLabel(it))
                }
                row.requiredArrivalAtMs?.let {
                    PayrollDetailLine(csoCopy("Required arrival", language), payrollClockLabel(it))
                }
                row.effectiveCheckInAtMs?.let {
                    PayrollDetailLine(csoCopy("Effective check-in", language), payrollClockLabel(it))
                }
                if (row.reason.isNotBlank()) PayrollDetailLine(csoCopy("Reason", language), row.reason)
                if (row.source.isNotBlank()) PayrollDetailLine(csoCopy("Source", language), row.source)
            }
        },
        confirmButton = {
            TextButton(onClose) { Text(csoCopy("CLOSE", language), fontWeight = FontWeight.Black) }
        }
    )
}
