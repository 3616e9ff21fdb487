package com.tordavex.cso.staff.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.PayrollWorkRow

@Composable
private fun PayrollWorkTable(rows: List<PayrollWorkRow>, language: String) {
    // Columns have fixed widths adding up to 822dp (190 + 6 × 86 + 116), which is wider than most
    // phones, so the table scrolls sideways instead of squeezing its cells.
    Column(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(Color.White)) {
        // The header labels must stay in the same order and count as the cell values below.
        // Columns line up only because each position gets the same fixed width.
        PayrollWorkTableRow(payrollNameLabel(language), listOf("Planned", "Real", "Late", "Absent", "Off", "Sick", "Salary Cuts Total").map { csoCopy(it, language) }, header = true, language = language)
        rows.forEachIndexed { index, row ->
            PayrollWorkTableRow(row.name, listOf(payrollMinutesLabel(row.plannedMinutes), payrollMinutesLabel(row.realMinutes), payrollSecondsLabel(row.lateSeconds), row.absentDays.toString(), row.offDays.toString(), row.sickDays.toString(), payrollDscLabel(row.salaryCutsTotalDsc)), header = false, language = language, zebra = index % 2 == 1)
        }
    }
}

@Composable
private fun PayrollWorkTableRow(name: String, cells: List<String>, header: Boolean, language: String, zebra: Boolean = false) {
    // Odd-indexed body rows get the light tint, so the first data row after the header is always
    // white.
    val bg = if (header) PayrollNavy else if (zebra) Color(0xFFF8FAFC) else Color.White
    val fg = if (header) Color.White else Color.Black
    Row(modifier = Modifier.background(bg), verticalAlignment = Alignment.CenterVertically) {
        PayrollFixedCell(name, 190.dp, fg, header, TextAlign.Start, language)
        // Index 6 is the last column, "Salary Cuts Total". It is wider than the others, so
        // inserting or reordering columns changes which cell gets 116dp.
        cells.forEachIndexed { index, cell -> PayrollFixedCell(cell, if (index == 6) 116.dp else 86.dp, fg, header, TextAlign.Center, language) }
    }
    HorizontalDivider(color = if (header) PayrollNavy else Color(0xFFE5E7EB))
}

@Composable
private fun PayrollFixedCell(text: String, width: Dp, color: Color, header: Boolean, align: TextAlign, language: String) {
    // Every cell, including the name, goes through csoDigits, so numbers appear in the digits of
    // the chosen language.
    Text(
        csoDigits(text, language),
        modifier = Modifier.width(width).padding(horizontal = 8.dp, vertical = 11.dp),
        color = color,
        fontSize = if (header) 10.sp else 11.sp,
        fontWeight = if (header) FontWeight.Black else FontWeight.Bold,
        textAlign = align,
        lineHeight = 13.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

@Composable
private fun PayrollDscLegend(language: String) {
    // Explains the DSC values shown in the table's last column.
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(6.dp), PayrollWarning, border = BorderStroke(1.dp, Color(0xFFFFC878))) {
        Text(csoCopy("DSC = multiple of one daily salary. 0.5 = half day, 1 = one day, 3 = three days. Blank is not zero.", language), Modifier.padding(12.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
    }
}

private val PayrollNavy = Color(0xFF0B3A67)
private val PayrollWarning = Color(0xFFFFF1D6)
