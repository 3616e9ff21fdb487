package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.PayrollReportSnapshot
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import java.time.YearMonth

private val PayrollNavy = Color(0xFF0B3A67)

@Composable
private fun PayrollSalaryCutMatrix(
    snapshot: PayrollReportSnapshot,
    month: YearMonth,
    language: String,
    onSelectCell: (PayrollSalaryCutRow) -> Unit
) {
    val horizontalScroll = rememberScrollState()
    // Salary-cut rows indexed by employee and day.
    val grouped = remember(snapshot.generationId) {
        // associateBy keeps only the last row for a duplicate employee-day key, so one cell shows
        // at most one cut.
        snapshot.salaryCutRows.associateBy { payrollEmployeeDayKey(it.personId, it.name, it.dateKey) }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(horizontalScroll)
            .background(Color.White)
    ) {
        Row(Modifier.background(PayrollNavy), verticalAlignment = Alignment.CenterVertically) {
            PayrollFixedCell(payrollNameLabel(language), 190.dp, Color.White, true, TextAlign.Start, language)
            // The column count follows the month length, e.g. 29 for a leap February; rows loop
            // the same range and widths so columns line up.
            for (day in 1..month.lengthOfMonth()) {
                // padStart makes day 5 read "05".
                PayrollFixedCell(day.toString().padStart(2, '0'), 58.dp, Color.White, true, TextAlign.Center, language)
            }
            PayrollFixedCell(csoCopy("Total", language), 92.dp, Color.White, true, TextAlign.Center, language)
        }
        snapshot.workRows.forEachIndexed { index, row ->
            Row(Modifier.background(if (index % 2 == 1) Color(0xFFF8FAFC) else Color.White), verticalAlignment = Alignment.CenterVertically) {
                PayrollFixedCell(row.name, 190.dp, Color.Black, false, TextAlign.Start, language)
                for (day in 1..month.lengthOfMonth()) {
                    // LocalDate.toString gives ISO yyyy-MM-dd, so a row's dateKey must use that
                    // form or the cell is empty.
                    val date = month.atDay(day).toString()
                    val cell = grouped[payrollEmployeeDayKey(row.personId, row.name, date)]
                    PayrollDscCell(cell, language, onSelectCell)
                }
                PayrollFixedCell(payrollDscLabel(row.salaryCutsTotalDsc), 92.dp, PayrollNavy, true, TextAlign.Center, language)
            }
            HorizontalDivider(color = Color(0xFFE5E7EB))
        }
    }
}
