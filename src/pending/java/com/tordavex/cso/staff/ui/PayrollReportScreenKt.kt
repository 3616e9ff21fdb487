package com.tordavex.cso.staff.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PayrollSalaryCutRow
import com.tordavex.cso.staff.data.SecureBinary
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.launch

internal val PayrollNavy = Color(0xFF0B3A67)

private val PayrollHeader = Color(0xFFF0F1F4)

private val PayrollFormula = Color(0xFFEAF7EF)

private val PayrollWarning = Color(0xFFFFF1D6)

private val PayrollManual = Color(0xFFEAF2FF)

@Composable
fun PayrollReportScreen(
    state: CsoUiState,
    viewModel: CsoViewModel,
    modifier: Modifier
) {
    val language = LocalCsoLanguage.current
    // The Cairo zone sets where month boundaries fall, whatever the device zone is. Remembering it
    // keeps the base month fixed across recompositions.
    val currentMonth = remember { YearMonth.now(ZoneId.of("Africa/Cairo")) }
    var monthOffset by remember { mutableLongStateOf(0L) }
    // The offset counts from the base month, and plusMonths rolls the year over. For example, an
    // offset of -1 from January gives December of the year before.
    val month = remember(monthOffset) { currentMonth.plusMonths(monthOffset) }
    val monthKey = month.toString()

    // A report cached for another month is ignored, so the empty card shows instead of wrong
    // figures while the new month loads.
    val snapshot = state.payrollReport.takeIf {
        it?.monthKey == monthKey
    }
    var selectedRow by remember { mutableStateOf<PayrollSalaryCutRow?>(null) }

    // ── Export infrastructure ────────────────────────────────────────────────
    var pendingExport by remember { mutableStateOf<SecureBinary?>(null) }
    val exportContext = LocalContext.current
    val exportScope = rememberCoroutineScope()
    val createDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val document = pendingExport
        // The document is cleared before the URI is checked, so each prepared export is used by at
        // most one save attempt, and a cancelled picker cannot leave an old document for later.
        pendingExport = null
        if (uri != null && document != null) {
            // This coroutine is cancelled if the screen leaves composition.
            exportScope.launch {
                viewModel.exportPayrollDocument(
                    context = exportContext,
                    destinationUri = uri,
                    document = document
                )
            }
        } else {
            // A cancelled picker (null URI) or a missing pending document still calls
            // finishPayrollExport(false), so the view model's export state always ends.
            viewModel.finishPayrollExport(false)
        }
    }
    // When the view model has a document ready, ask where to save it,
    // suggesting the document's own file name.
    LaunchedEffect(state.payrollExport) {
        // A null export does nothing. The effect runs again only when payrollExport changes.
        val document = state.payrollExport ?: return@LaunchedEffect
        // The document is kept here because the launcher callback receives only the chosen URI.
        pendingExport = document
        createDocument.launch(document.fileName)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { PayrollHeader(language) }
        item { PayrollMonthNavigator(state, month, language) { monthOffset += it } }
        item {
            PayrollActions(
                uiState = state,
                viewModel = viewModel,
                monthKey = monthKey,
                language = language
            )
        }

        state.error?.let { error ->
            item { PayrollErrorCard(error) }
        }

        when {
            // Loading takes priority over any snapshot. An error card can appear above either one.
            state.payrollReportLoading -> {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }

            snapshot == null -> {
                item { PayrollEmptyCard(language) }
            }

            else -> {
                item { PayrollSummary(snapshot, language) }
                item { PayrollDetailedChartSection(snapshot, language, viewModel, state) }
                item { PayrollSystemDetails(
                    language = language,
                    snapshot = snapshot
                ) }
                item { PayrollSalaryCuts(snapshot, month, language) { selectedRow = it } }
                item { PayrollFooter(snapshot, language) }
            }
        }
    }

    selectedRow?.let { row ->
        PayrollCutDetailDialog(row, language) { selectedRow = null }
    }
}
