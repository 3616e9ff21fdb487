package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import java.time.YearMonth

@Composable
private fun LazyItemScope.PayrollTitleCard(s: String) {
    Text(csoCopy("Payroll Report", s), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
    Text(csoCopy("One verified server snapshot for salary base and daily salary cuts.", s), color = Color.Gray, fontWeight = FontWeight.Medium)
}
@Composable
private fun LazyItemScope.PayrollMonthCard(state: CsoUiState, month: YearMonth, s: String, monthOffset: MutableLongState) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(7.dp), color = Color.White) {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Going back has no lower bound. Both arrows are disabled while a report loads, so the
            // shown month cannot change under a running request.
            OutlinedButton({ monthOffset.longValue -= 1 }, Modifier.width(48.dp).height(42.dp), enabled = !state.payrollReportLoading, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, csoCopy("Previous month", s))
            }
            Text(
                csoDigits(payrollMonthLabel(month, s), s),
                Modifier.weight(1f),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium
            )
            // The offset counts months back from the current one and never goes past it.
            OutlinedButton({ if (monthOffset.longValue < 0L) monthOffset.longValue += 1 }, Modifier.width(48.dp).height(42.dp), enabled = !state.payrollReportLoading && monthOffset.longValue < 0L, contentPadding = PaddingValues(0.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, csoCopy("Next month", s))
            }
        }
    }
}
@Composable
private fun LazyItemScope.PayrollGenerateButton(state: CsoUiState, model: CsoViewModel, monthKey: String, s: String) {
    // Generation is blocked while a report is loading and while any export is running, since
    // payrollExportLoadingFormat is non-null during an export.
    Button({ model.generatePayrollReport(monthKey) }, Modifier.fillMaxWidth().height(50.dp), enabled = !state.payrollReportLoading && state.payrollExportLoadingFormat == null, shape = RoundedCornerShape(6.dp)) {
        // This branch only shows while the button is disabled, so the spinner never sits on a
        // clickable button.
        if (state.payrollReportLoading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            Text(csoCopy("GENERATING…", s), fontWeight = FontWeight.Black)
        } else Text(csoCopy("GENERATE", s), fontWeight = FontWeight.Black)
    }
}
