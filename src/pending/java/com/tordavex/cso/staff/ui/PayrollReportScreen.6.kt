package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.PayrollReportSnapshot
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import com.tordavex.cso.staff.ui.theme.CsoActionBlue
import com.tordavex.cso.staff.ui.theme.CsoRed

private val PayrollWarning = Color(0xFFFFF1D6)
private val PayrollManual = Color(0xFFEAF2FF)

@Composable
private fun PayrollDscCell(row: PayrollSalaryCutRow?, language: String, onSelect: (PayrollSalaryCutRow) -> Unit) {
    val status = row?.status.orEmpty()
    // MANUAL and NEEDS_REVIEW win over the amount tint, so a positive effectiveDsc is highlighted
    // only when neither status applies. A null row gets a transparent background.
    val background = when {
        status == "MANUAL" -> PayrollManual
        status == "NEEDS_REVIEW" -> Color(0xFFFFE8E8)
        (row?.effectiveDsc ?: 0.0) > 0.0 -> PayrollWarning
        else -> Color.Transparent
    }
    // A missing row or a null effectiveDsc shows an empty label rather than zero.
    val value = row?.effectiveDsc?.let(::payrollDscLabel).orEmpty()
    // "!" flags rows needing review, "M" flags manually set values
    val marker = when {
        status == "NEEDS_REVIEW" -> "!"
        status == "MANUAL" -> "M"
        else -> ""
    }
    // Only cells backed by a row are clickable, so empty cells never call onSelect.
    Column(
        Modifier.width(58.dp).background(background)
            .then(if (row != null) Modifier.clickable { onSelect(row) } else Modifier)
            .padding(horizontal = 3.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(csoDigits(value, language), fontSize = 11.sp, fontWeight = FontWeight.Black, minLines = 1)
        Text(marker, color = if (status == "NEEDS_REVIEW") CsoRed else CsoActionBlue, fontSize = 8.sp, fontWeight = FontWeight.Black, minLines = 1)
    }
}

@Composable
private fun PayrollValidationCard(snapshot: PayrollReportSnapshot, language: String) {
    val validation = snapshot.validation
    // Green needs both a VALID status and an empty error list. Any error turns it red even under
    // VALID, while warnings alone never change the color.
    val statusColor = if (validation.status == "VALID" && validation.errors.isEmpty()) Color(0xFF167A3F) else CsoRed
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(7.dp),
        color = Color.White,
        border = androidx.compose.foundation.BorderStroke(1.dp, statusColor.copy(alpha = 0.35f))
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "${csoCopy("VALIDATION", language)} — ${csoCopy(validation.status, language)}",
                color = statusColor,
                fontWeight = FontWeight.Black
            )
            PayrollIssueGroup(
                csoCopy("Blocking errors", language),
                validation.errors,
                CsoRed,
                language
            )
            PayrollIssueGroup(
                csoCopy("Warnings", language),
                validation.warnings,
                Color(0xFFB85C00),
                language
            )
            // This checks only the two lists, not the status string, so it can appear next to a
            // non-VALID status.
            if (validation.errors.isEmpty() && validation.warnings.isEmpty()) {
                Text(
                    csoCopy("No unresolved payroll issues.", language),
                    color = Color(0xFF167A3F),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
