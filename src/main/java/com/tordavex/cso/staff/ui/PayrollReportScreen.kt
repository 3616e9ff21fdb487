/*
 * Shows the monthly payroll report: a month picker that stops at the current month in Cairo time,
 * a generate button, and, once state holds a snapshot for the selected month, its status, export
 * buttons, work-hours table, per-day salary-cut matrix and validation summary. The screen only
 * reads CsoUiState and sends actions to CsoViewModel; results come back through state fields such
 * as payrollReport and payrollExport. Export is a handshake: a document appears in payrollExport,
 * the user picks a save location, and the document goes to savePayrollReport, or
 * finishPayrollExport(false) is called if that fails to happen. Tapping a matrix cell stores its
 * row in local state, which keeps a detail dialog open until dismissed.
 */
package com.tordavex.cso.staff.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PayrollReportSnapshot
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import com.tordavex.cso.staff.data.PayrollValidationIssue
import com.tordavex.cso.staff.data.PayrollWorkRow
import com.tordavex.cso.staff.data.SecureBinary
import com.tordavex.cso.staff.ui.theme.CsoActionBlue
import com.tordavex.cso.staff.ui.theme.CsoRed
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Header background and title colour for the tables, section titles and the prompt card.
 */
private val PayrollNavy = Color(0xFF0B3A67)

private val PayrollHeader = Color(0xFFF0F1F4)

/**
 * Background of the snapshot status card when the snapshot counts as accepted.
 */
private val PayrollFormula = Color(0xFFEAF7EF)

/**
 * Background for a non-accepted status card, the DSC legend and matrix cells with a positive cut.
 */
private val PayrollWarning = Color(0xFFFFF1D6)

/**
 * Background for matrix cells whose status is MANUAL.
 */
private val PayrollManual = Color(0xFFEAF2FF)

/**
 * Builds the screen from the selected month, the report state and the export handshake. The month
 * lives here as an offset from a fixed anchor, so the report shown is always the one whose
 * monthKey matches the picker.
 */
@Composable
fun PayrollReportScreen(
    state: CsoUiState,
    viewModel: CsoViewModel,
    modifier: Modifier
) {
    val language = LocalCsoLanguage.current
    // Remembered once while the screen stays in composition, so the anchor does not move if a
    // month boundary passes while it is open. It is taken in Cairo time, so near midnight at a
    // month end it can differ from the device's local month.
    val currentMonth = remember { YearMonth.now(ZoneId.of("Africa/Cairo")) }
    // Zero means the current month and negative values mean earlier months. Only the arrow buttons
    // in PayrollMonthCard change it.
    val monthOffset = remember { mutableLongStateOf(0L) }
    // Recomputed only when the offset changes. For example, with a March anchor an offset of -3
    // gives December of the previous year.
    val month = remember(monthOffset.longValue) { currentMonth.plusMonths(monthOffset.longValue) }
    // YearMonth.toString yields the ISO form, a four-digit year, a dash and a two-digit month.
    // This is both the key compared with the snapshot and the key sent to generatePayrollReport.
    val monthKey = month.toString()

    // A report in state for a different month counts as missing. After paging to another month the
    // prompt appears until GENERATE is pressed for that month.
    val snapshot = state.payrollReport.takeIf {
        it?.monthKey == monthKey
    }
    // Row whose detail dialog is open; null means no dialog is shown.
    val selectedRow = remember { mutableStateOf<PayrollSalaryCutRow?>(null) }

    // ── Export infrastructure ────────────────────────────────────────────────
    var pendingExport by remember { mutableStateOf<SecureBinary?>(null) }
    val exportContext = LocalContext.current
    // Tied to this composition, so a save launched from here is cancelled if the screen leaves
    // composition.
    val exportScope = rememberCoroutineScope()
    // The CreateDocument contract takes the suggested file name as input and returns the chosen
    // Uri, or null if the user cancels the picker.
    val createDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val document = pendingExport
        // Cleared before the result is checked, so a later export never reuses a document that was
        // already handled.
        pendingExport = null
        // Both a chosen location and a pending document are needed. If the user cancels, or no
        // pending document was captured, the view model is told the export did not complete.
        if (uri != null && document != null) {
            // Saving runs in exportScope and not inside the result callback itself.
            exportScope.launch {
                savePayrollReport(viewModel, exportContext, uri, document)
            }
        } else {
            viewModel.finishPayrollExport(false)
        }
    }
    // When the view model has a document ready, ask where to save it,
    // suggesting the document's own file name.
    LaunchedEffect(state.payrollExport) {
        // Keyed on the document, so the picker opens once for each new document. It does not open
        // again while the same one stays in state, and a null value means nothing is waiting.
        val document = state.payrollExport ?: return@LaunchedEffect
        // Must be set before launching, because the result callback reads it to find what to save.
        pendingExport = document
        createDocument.launch(document.fileName)
    }

    // Item order: title, month picker, generate button, an optional error, then either a spinner,
    // the prompt or the report sections.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { PayrollTitleCard(language) }
        item { PayrollMonthCard(state, month, language, monthOffset) }
        item {
            PayrollGenerateButton(
                state = state,
                model = viewModel,
                monthKey = monthKey,
                language = language
            )
        }

        // The error card is shown above whichever report state follows, even when a snapshot is
        // displayed.
        state.error?.let { error ->
            item { errorMessageItem(error) }
        }

        when {
            // Loading wins over an existing snapshot, so a report already shown is hidden while a
            // new one is generated.
            state.payrollReportLoading -> {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }

            // Reached when no report was generated or the one in state belongs to another month.
            snapshot == null -> {
                item { promptItem(language) }
            }

            else -> {
                item { snapshotStatusItem(snapshot, language) }
                item { exportActionsItem(snapshot, state, language, viewModel) }
                item { workReportItem(
                    language = language,
                    snapshot = snapshot
                ) }
                item { salaryCutsItem(language, snapshot, month, selectedRow) }
                item { validationItem(snapshot, language) }
            }
        }
    }

    // Kept outside the LazyColumn, so the dialog does not depend on the matrix item staying
    // composed while the list scrolls.
    selectedRow.value?.let { row ->
        PayrollCutDetailDialog(row, language) { clearSelectedSalaryCutRow(selectedRow) }
    }
}

@Composable
private fun LazyItemScope.PayrollTitleCard(language: String) {
    Text(csoCopy("Payroll Report", language), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
    Text(csoCopy("One verified server snapshot for salary base and daily salary cuts.", language), color = Color.Gray, fontWeight = FontWeight.Medium)
}
/**
 * Both arrows are disabled while a report loads, so the month cannot change during generation.
 * Going back has no lower limit.
 */
@Composable
private fun LazyItemScope.PayrollMonthCard(state: CsoUiState, month: YearMonth, language: String, monthOffset: MutableLongState) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(7.dp), color = Color.White) {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton({ monthOffset.longValue -= 1 }, Modifier.width(48.dp).height(42.dp), enabled = !state.payrollReportLoading, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, csoCopy("Previous month", language))
            }
            // The month name comes from payrollMonthLabel in the language's locale before
            // csoDigits is applied.
            Text(
                csoDigits(payrollMonthLabel(month, language), language),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium
            )
            // The offset counts months back from the current one and never goes past it.
            OutlinedButton({ if (monthOffset.longValue < 0L) monthOffset.longValue += 1 }, Modifier.width(48.dp).height(42.dp), enabled = !state.payrollReportLoading && monthOffset.longValue < 0L, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, csoCopy("Next month", language))
            }
        }
    }
}
/**
 * Sends the selected month's key. It is disabled while a report loads or while any export format
 * is running (payrollExportLoadingFormat is non-null). During loading the button shows a spinner
 * and GENERATING… in place of its label.
 */
@Composable
private fun LazyItemScope.PayrollGenerateButton(state: CsoUiState, model: CsoViewModel, monthKey: String, language: String) {
    Button({ model.generatePayrollReport(monthKey) }, Modifier.fillMaxWidth().height(50.dp), enabled = !state.payrollReportLoading && state.payrollExportLoadingFormat == null, shape = RoundedCornerShape(6.dp)) {
        if (state.payrollReportLoading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(csoCopy("GENERATING…", language), fontWeight = FontWeight.Black)
        } else Text(csoCopy("GENERATE", language), fontWeight = FontWeight.Black)
    }
}

/**
 * Red-accented card holding the state's error text as given.
 */
@Composable
fun LazyItemScope.errorMessageItem(message: String) {
    PayrollMessageCard(message, CsoRed, Color(0xFFFFECEC))
}

/**
 * Shown when there is nothing to display for the selected month, and tells the user to press
 * GENERATE.
 */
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

/**
 * Passes the running export format and a method reference, so each button calls
 * exportPayrollReport with "pdf", "xlsx" or "csv".
 */
@Composable
fun LazyItemScope.exportActionsItem(
    snapshot: PayrollReportSnapshot,
    state: CsoUiState,
    language: String,
    model: CsoViewModel
) {
    PayrollExportActions(
        snapshot, state.payrollExportLoadingFormat, language, model::exportPayrollReport
    )
}

@Composable
fun LazyItemScope.workReportItem(
    language: String,
    snapshot: PayrollReportSnapshot
) {
    // Section 1 lists one row per employee; the table scrolls sideways on its own.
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
    selectedRow: MutableState<PayrollSalaryCutRow?>
) {
    // Section 2 puts the legend above the matrix so the blank and zero rule is read first.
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
    // A tapped cell's row is written into selectedRow, which is shared with PayrollReportScreen
    // and opens the detail dialog there.
    PayrollSalaryCutMatrix(snapshot, month, language) { selectedRow.value = it }
}

@Composable
fun LazyItemScope.validationItem(
    snapshot: PayrollReportSnapshot,
    language: String
) {
    PayrollValidationCard(snapshot, language)
}

/**
 * Setting the selection back to null closes the detail dialog.
 */
private fun clearSelectedSalaryCutRow(state: MutableState<PayrollSalaryCutRow?>) {
    state.value = null
}

/**
 * Card showing the status word, generation time, employee count and generation ID; its colours
 * depend on whether the snapshot is accepted.
 */
@Composable
private fun PayrollSnapshotStatus(snapshot: PayrollReportSnapshot, language: String) {
    // Only a final snapshot that also passed validation is shown as accepted.
    val accepted = snapshot.status == "FINAL" && snapshot.validation.status == "VALID"
    // The accent colours the status text and, at 28% alpha, the card border.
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

/**
 * exporting holds the format key currently running, or null when none is running. onExport
 * receives that same key for the tapped button.
 */
@Composable
private fun PayrollExportActions(
    snapshot: PayrollReportSnapshot,
    exporting: String?,
    language: String?,
    onExport: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            csoCopy(
                "EXPORT THIS GENERATION",
                language
            ),
            color = PayrollNavy,
            fontWeight = FontWeight.Black
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // All buttons are disabled while any export is running; the running one shows an ellipsis.
            listOf(
                "pdf" to "PDF",
                "xlsx" to "EXCEL",
                "csv" to "CSV"
            ).forEach { (type, label) ->
                OutlinedButton(
                    onClick = { onExport(type) },
                    modifier = Modifier.weight(1f),
                    enabled = exporting == null,
                    shape = RoundedCornerShape(5.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp)
                ) {
                    // For example, while "xlsx" runs the EXCEL button shows "…" and all three
                    // buttons are disabled.
                    Text(
                        if (exporting == type) "…" else label,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        Text(
            csoCopy(
                "PDF, Excel and CSV use the same generation ID and never recalculate on the phone.",
                language
            ),
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
}

/**
 * Navy title with a smaller grey subtitle under it; used for both report sections.
 */
@Composable
private fun PayrollSectionTitle(
    title: String,
    subtitle: String
) {
    Column {
        Text(
            title,
            color = PayrollNavy,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            subtitle,
            color = Color.Gray,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Header row plus one row per work row, in the order the snapshot gives. Odd indexes get the zebra
 * background. Total width is 190 + 6 × 86 + 116 = 822dp, hence the horizontal scroll.
 */
@Composable
private fun PayrollWorkTable(rows: List<PayrollWorkRow>, language: String) {
    Column(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(Color.White)) {
        // These seven labels must stay in the same order as the data cells below. The seventh
        // label, at index 6, gets the wider cell.
        PayrollWorkTableRow(payrollNameLabel(language), listOf("Planned", "Real", "Late", "Absent", "Off", "Sick", "Salary Cuts Total").map { csoCopy(it, language) }, header = true, language = language)
        // Planned and real minutes show as hh:mm, lateness as hh:mm or hh:mm:ss, day counts as
        // plain integers, and the total as a DSC label.
        rows.forEachIndexed { index, row ->
            PayrollWorkTableRow(row.name, listOf(payrollMinutesLabel(row.plannedMinutes), payrollMinutesLabel(row.realMinutes), payrollSecondsLabel(row.lateSeconds), row.absentDays.toString(), row.offDays.toString(), row.sickDays.toString(), payrollDscLabel(row.salaryCutsTotalDsc)), header = false, language = language, zebra = index % 2 == 1)
        }
    }
}

/**
 * Column widths rest on position: the name is 190dp, the cell at index 6 is 116dp and all other
 * cells are 86dp. Adding or reordering columns changes which cell is wide.
 */
@Composable
private fun PayrollWorkTableRow(name: String, cells: List<String>, header: Boolean, language: String, zebra: Boolean = false) {
    val bg = if (header) PayrollNavy else if (zebra) Color(0xFFF8FAFC) else Color.White
    val fg = if (header) Color.White else Color.Black
    Row(modifier = Modifier.background(bg), verticalAlignment = Alignment.CenterVertically) {
        PayrollFixedCell(name, 190.dp, fg, header, TextAlign.Start, language)
        cells.forEachIndexed { index, cell -> PayrollFixedCell(cell, if (index == 6) 116.dp else 86.dp, fg, header, TextAlign.Center, language) }
    }
    HorizontalDivider(color = if (header) PayrollNavy else Color(0xFFE5E7EB))
}

/**
 * Every cell, including names, goes through csoDigits. Text longer than two lines is cut off with
 * an ellipsis, so the fixed widths keep rows aligned.
 */
@Composable
private fun PayrollFixedCell(text: String, width: Dp, color: Color, header: Boolean, align: TextAlign, language: String) {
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

/**
 * Explains DSC units and that a blank cell differs from zero.
 */
@Composable
private fun PayrollDscLegend(language: String) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(6.dp), PayrollWarning, border = BorderStroke(1.dp, Color(0xFFFFC878))) {
        Text(csoCopy("DSC = multiple of one daily salary. 0.5 = half day, 1 = one day, 3 = three days. Blank is not zero.", language), Modifier.padding(12.dp), fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp)
    }
}


/**
 * One column per calendar day (28 to 31, at 58dp each) between a 190dp name column and a 92dp
 * total, so a 30-day month is 190 + 1740 + 92 = 2022dp wide. Rows follow workRows, so a cut row
 * whose key matches no work row is never displayed. A day with no matching cut row shows an empty
 * cell.
 */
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
            // Day headers are zero-padded, for example 1 becomes "01".
            for (day in 1..month.lengthOfMonth()) {
                PayrollFixedCell(day.toString().padStart(2, '0'), 58.dp, Color.White, true, TextAlign.Center, language)
            }
            PayrollFixedCell(csoCopy("Total", language), 92.dp, Color.White, true, TextAlign.Center, language)
        }
        snapshot.workRows.forEachIndexed { index, row ->
            Row(Modifier.background(if (index % 2 == 1) Color(0xFFF8FAFC) else Color.White), verticalAlignment = Alignment.CenterVertically) {
                PayrollFixedCell(row.name, 190.dp, Color.Black, false, TextAlign.Start, language)
                for (day in 1..month.lengthOfMonth()) {
                    // LocalDate.toString gives ISO yyyy-MM-dd, so a cut row's dateKey must use
                    // that exact form to be found.
                    val date = month.atDay(day).toString()
                    val cell = grouped[payrollEmployeeDayKey(row.personId, row.name, date)]
                    PayrollDscCell(cell, language, onSelectCell)
                }
                // The row total comes from the work row's server value and is not summed from the
                // day cells.
                PayrollFixedCell(payrollDscLabel(row.salaryCutsTotalDsc), 92.dp, PayrollNavy, true, TextAlign.Center, language)
            }
            HorizontalDivider(color = Color(0xFFE5E7EB))
        }
    }
}

/**
 * Background priority is MANUAL, then NEEDS_REVIEW, then a positive effective value. For example,
 * a MANUAL row with 1.0 gets the manual background, shows "1" and is marked "M". A missing row is
 * transparent, blank and cannot be tapped.
 */
@Composable
private fun PayrollDscCell(row: PayrollSalaryCutRow?, language: String, onSelect: (PayrollSalaryCutRow) -> Unit) {
    val status = row?.status.orEmpty()
    val background = when {
        status == "MANUAL" -> PayrollManual
        status == "NEEDS_REVIEW" -> Color(0xFFFFE8E8)
        (row?.effectiveDsc ?: 0.0) > 0.0 -> PayrollWarning
        else -> Color.Transparent
    }
    // Blank when there is no row or no effective value. A reviewed zero shows "0", so it stays
    // distinct from unresolved.
    val value = row?.effectiveDsc?.let(::payrollDscLabel).orEmpty()
    // "!" flags rows needing review, "M" flags manually set values
    val marker = when {
        status == "NEEDS_REVIEW" -> "!"
        status == "MANUAL" -> "M"
        else -> ""
    }
    // Any existing row can be tapped, even one with a blank value, so unresolved days can still be
    // inspected.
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

/**
 * The header counts as passing only when the status is VALID and there are no errors. Each issue
 * group hides itself when empty, and the all-clear line appears only when both lists are empty.
 */
@Composable
private fun PayrollValidationCard(snapshot: PayrollReportSnapshot, language: String) {
    val validation = snapshot.validation
    val statusColor = if (validation.status == "VALID" && validation.errors.isEmpty()) Color(0xFF167A3F) else CsoRed
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(7.dp),
        color = Color.White,
        border = BorderStroke(1.dp, statusColor.copy(alpha = 0.35f))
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

/**
 * Emits nothing for an empty list. Otherwise it shows the title with a count and one bullet per
 * issue. The non-blank parts of name, date and shift are joined with " · ", so a name "A", a blank
 * date and shift "S1" give "• A · S1: message".
 */
@Composable
private fun PayrollIssueGroup(title: String, issues: List<PayrollValidationIssue>, color: Color, language: String) {
    if (issues.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title + " (${csoDigits(issues.size.toString(), language)})",
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black
        )
        issues.forEach { issue ->
            val identity = listOf(issue.employeeName, issue.dateKey, issue.shiftId)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // With all three identity parts blank, the bullet holds only the message.
            val prefix = if (identity.isBlank()) "" else "$identity: "
            Text(
                text = "• $prefix${issue.message}",
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * The effective value falls back to an unresolved label when null. Optional lines appear only for
 * non-null numbers and non-blank text. Dismissing the dialog and pressing CLOSE both call onClose.
 */
@Composable
private fun PayrollCutDetailDialog(row: PayrollSalaryCutRow, language: String, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("${row.name} · ${row.dateKey}", fontWeight = FontWeight.Black) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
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

// Small presentation helpers for the payroll report: the detail line and message card
// composables, and the label formatters for names, times, amounts and months.

@Composable
private fun PayrollDetailLine(
    label: String,
    value: String,
) {
    // Small uppercased grey label over a bold value.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * The text uses the accent colour and the border uses it at 25% alpha.
 */
@Composable
private fun PayrollMessageCard(
    text: String,
    accent: Color,
    background: Color,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(7.dp),
        color = background,
        border = BorderStroke(1.dp, accent.copy(alpha = 0.25f)),
    ) {
        Text(text, modifier = Modifier.padding(14.dp), color = accent, fontWeight = FontWeight.Bold, lineHeight = 18.sp)
    }
}

/**
 * Falls back to the name when personId is blank and lowercases with a fixed locale, so the match
 * ignores case. For example, a blank id, name "AB" and date key D give "ab|D". Both sides of the
 * matrix lookup use this function, so a work row and a cut row match only when the id, or the name
 * when the id is blank, agree.
 */
private fun payrollEmployeeDayKey(
    personId: String,
    name: String,
    dateKey: String,
): String = "${personId.ifBlank { name }.lowercase(Locale.US)}|$dateKey"

/**
 * Only RU and AR have their own wording; any other language value falls back to English.
 */
private fun payrollNameLabel(language: String): String =
    when (language) {
        "RU" -> "Имя"
        "AR" -> "الاسم"
        else -> "Name"
    }

/**
 * Negative minutes clamp to zero, and hours do not wrap at 24. For example, 135 gives "02:15" and
 * 1500 gives "25:00".
 */
private fun payrollMinutesLabel(minutes: Int): String {
    val safe = minutes.coerceAtLeast(0)
    return "%02d:%02d".format(Locale.US, safe / 60, safe % 60)
}

/**
 * Seconds are shown only when nonzero. For example, 3725 gives "01:02:05", 3720 gives "01:02", and
 * a negative value gives "00:00".
 */
private fun payrollSecondsLabel(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0L)
    val hours = safe / 3_600L
    val minutes = (safe % 3_600L) / 60L
    val remaining = safe % 60L
    return if (remaining == 0L) {
        "%02d:%02d".format(Locale.US, hours, minutes)
    } else {
        "%02d:%02d:%02d".format(Locale.US, hours, minutes, remaining)
    }
}

/**
 * Whole values print with no decimals, for example 2.0 gives "2". Other values are rounded to two
 * places, then trailing zeros and the dot are trimmed: 0.5 gives "0.50" and then "0.5", and 0.004
 * rounds to "0.00" and ends as "0".
 */
private fun payrollDscLabel(value: Double): String {
    val whole = value.toLong()
    return if (value == whole.toDouble()) whole.toString() else "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.')
}

/**
 * LLLL is the standalone full month name in the chosen locale, followed by a four-digit year.
 */
private fun payrollMonthLabel(month: YearMonth, language: String): String =
    month.format(DateTimeFormatter.ofPattern("LLLL yyyy", when (language) {
        "RU" -> Locale.forLanguageTag("ru-RU")
        "AR" -> Locale.forLanguageTag("ar-EG")
        else -> Locale.US
    }))

/**
 * A timestamp of zero or less shows a dash. Otherwise the time is shown in Cairo time in the
 * language's locale, as day, short month, year and 24-hour time with seconds.
 */
private fun payrollGeneratedLabel(timestampMs: Long, language: String): String {
    if (timestampMs <= 0L) return "—"
    val locale = when (language) {
        "RU" -> Locale.forLanguageTag("ru-RU")
        "AR" -> Locale.forLanguageTag("ar-EG")
        else -> Locale.US
    }
    return java.time.Instant.ofEpochMilli(timestampMs).atZone(ZoneId.of("Africa/Cairo"))
        .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm:ss", locale))
}

/**
 * Always uses Cairo time and a fixed US pattern. Unlike the generated label, it does not check for
 * a zero timestamp.
 */
private fun payrollClockLabel(timestampMs: Long): String =
    java.time.Instant.ofEpochMilli(timestampMs).atZone(ZoneId.of("Africa/Cairo"))
        .format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US))
