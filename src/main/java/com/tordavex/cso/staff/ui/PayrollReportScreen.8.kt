package com.tordavex.cso.staff.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Small presentation helpers for the payroll report: the detail line and message card
// composables, and the label formatters for names, times, amounts and months.

@Composable
private fun PayrollDetailLine(
    label: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label.uppercase(), color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Black)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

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
 * A blank person id falls back to the name. Locale.US lowercasing keeps the key the same whatever
 * the device locale is.
 */
private fun payrollEmployeeDayKey(
    personId: String,
    name: String,
    dateKey: String,
): String = "${personId.ifBlank { name }.lowercase(Locale.US)}|$dateKey"

private fun payrollNameLabel(language: String): String =
    when (language) {
        "RU" -> "Имя"
        "AR" -> "الاسم"
        else -> "Name"
    }

private fun payrollMinutesLabel(minutes: Int): String {
    // Negative minutes show as "00:00". For example, 125 gives "02:05".
    val safe = minutes.coerceAtLeast(0)
    return "%02d:%02d".format(Locale.US, safe / 60, safe % 60)
}

private fun payrollSecondsLabel(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0L)
    val hours = safe / 3_600L
    val minutes = (safe % 3_600L) / 60L
    val remaining = safe % 60L
    // Seconds appear only when non-zero, so 3720 gives "01:02" but 3725 gives "01:02:05". Hours
    // are not capped at 24.
    return if (remaining == 0L) {
        "%02d:%02d".format(Locale.US, hours, minutes)
    } else {
        "%02d:%02d:%02d".format(Locale.US, hours, minutes, remaining)
    }
}

private fun payrollDscLabel(value: Double): String {
    val whole = value.toLong()
    // Whole values print with no decimals. Others round to two places, then trailing zeros and a
    // bare point are trimmed: 2.5 gives "2.50" then "2.5", and 2.999 gives "3.00" then "3".
    return if (value == whole.toDouble()) whole.toString() else "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.')
}

private fun payrollMonthLabel(month: YearMonth, language: String): String =
    month.format(DateTimeFormatter.ofPattern("LLLL yyyy", when (language) {
        "RU" -> Locale.forLanguageTag("ru-RU")
        "AR" -> Locale.forLanguageTag("ar-EG")
        else -> Locale.US
    }))

private fun payrollGeneratedLabel(timestampMs: Long, language: String): String {
    // A zero or negative timestamp shows a dash instead of a date.
    if (timestampMs <= 0L) return "—"
    val locale = when (language) {
        "RU" -> Locale.forLanguageTag("ru-RU")
        "AR" -> Locale.forLanguageTag("ar-EG")
        else -> Locale.US
    }
    // The zone is fixed, so report times do not follow the device time zone.
    return java.time.Instant.ofEpochMilli(timestampMs).atZone(java.time.ZoneId.of("Africa/Cairo"))
        .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm:ss", locale))
}

private fun payrollClockLabel(timestampMs: Long): String =
    java.time.Instant.ofEpochMilli(timestampMs).atZone(java.time.ZoneId.of("Africa/Cairo"))
        .format(DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US))
