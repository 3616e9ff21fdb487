package com.tordavex.cso.staff.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Card for one JSON record: a bold title, an optional gray subtitle and, when expanded, one row
 * per top-level primitive field.
 */
@Composable
fun JsonRecordCard(title: String, subtitle: String, json: JsonObject?) {
    val language = localCsoLanguage.current
    val expanded by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            // A blank subtitle is not drawn; otherwise it is cut to 2 lines with an ellipsis, or
            // 20 when expanded.
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.Gray, maxLines = if (expanded) 20 else 2, overflow = TextOverflow.Ellipsis)
            // With a null record only the title and subtitle show, and nested arrays or objects
            // never get a row.
            if (expanded && json != null) {
                Spacer(Modifier.height(8.dp))
                // Name-like keys are already shown in the title, so they are left out of the rows.
                json.entries.filterNot { it.key in setOf("name", "title", "label") }.forEach { (key, value) ->
                    if (value !is JsonArray && value !is JsonObject) KeyValueRow(csoCopy(humanize(key), language), primitiveText(value))
                }
            }
        }
    }
}

@Composable
private fun CollapsibleJsonSection(title: String, element: JsonElement) {
    val language = localCsoLanguage.current
    // Remembered, so the open or closed state survives recomposition but resets when the section
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Column(Modifier.padding(12.dp)) {
            // The whole header text is the tap target.
            Text(
                text = "${csoCopy(title, language)} ${if (expanded) "▲" else "▼"}",
                modifier = Modifier.clickable { expanded = !expanded },
                fontWeight = FontWeight.Black,
                color = primaryFor(language),
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
