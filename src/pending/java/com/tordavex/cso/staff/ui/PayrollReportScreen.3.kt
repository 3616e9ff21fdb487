package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordavex.cso.staff.data.PayrollReportSnapshot

/**
 * Shared heading colour for the export block and section titles.
 */
private val PayrollNavy = Color(0xFF0B3A67)

/**
 * Draws the three export buttons. exporting is null when idle, otherwise the type key of the
 * running export. onExport receives the lowercase key ("pdf", "xlsx" or "csv"), not the button
 * label.
 */
@Composable
private fun PayrollExportActions(
    snapshot: PayrollReportSnapshot,
    exporting: String?,
    csoCopySource: String?,
    onExport: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            csoCopy(
                "EXPORT THIS GENERATION",
                csoCopySource
            ),
            color = PayrollNavy,
            fontWeight = FontWeight.Black
        )

        // Modifier.weight(1f) on each button gives all three an equal share of the row width.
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
                    // Matching is on the type key, so only the button for the running export shows
                    // the ellipsis while the others keep their labels.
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
                csoCopySource
            ),
            color = Color.Gray,
            fontSize = 12.sp
        )
    }
}

/**
 * Navy titleLarge heading over a gray 12sp subtitle.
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
