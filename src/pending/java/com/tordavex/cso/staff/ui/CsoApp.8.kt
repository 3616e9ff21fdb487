package com.tordavex.cso.staff.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

@Composable
private fun JsonCards(element: JsonElement?, depth: Int = 0) {
    val language = LocalCsoLanguage.current
    // A missing element and an explicit JSON null show the same message.
    if (element == null || element is JsonNull) {
        EmptyCard(csoText("No server data available."))
        return
    }
    if (element is JsonArray) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (element.isEmpty()) EmptyCard(csoText("No records."))
            // Only the first 100 records are rendered, numbered from 1.
            element.take(100).forEachIndexed { index, item -> JsonRecordCard(item, index + 1) }
        }
        return
    }
    if (element is JsonObject) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            element.forEach { (key, value) ->
                if (value is JsonObject || value is JsonArray) {
                    CollapsibleJsonSection(csoCopy(key.humanize(), language), value)
                } else {
                    KeyValueRow(csoCopy(key.humanize(), language), primitiveText(value))
                }
            }
        }
        return
    }
    // A bare primitive at top level is shown alone in a card.
    EmptyCard(primitiveText(element))
}

@Composable
private fun JsonRecordCard(element: JsonElement, index: Int) {
    val language = LocalCsoLanguage.current
    val obj = element as? JsonObject
    // Title is the first of name, title, label and id; a non-object element, or one with none of
    // these, falls back to "Record" plus its 1-based position.
    val title = obj?.text("name") ?: obj?.text("title") ?: obj?.text("label") ?: obj?.text("id") ?: "${csoCopy("Record", language)} $index"
    // Title is reused as subtitle only when name, label or id supplied the heading, so the same
    // text never shows twice; otherwise detail, then status, else empty, which hides the line.
    val subtitle = obj?.text("title")?.takeIf { it != title }
        ?: obj?.text("detail")
        ?: obj?.text("status").orEmpty()
    // Each card starts collapsed; tapping anywhere on it toggles.
    val expanded = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded.value = !expanded.value },
        shape = RoundedCornerShape(6.dp),
        color = Color.White,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(csoText(if (expanded.value) "Less" else "More"), style = MaterialTheme.typography.bodySmall)
            }
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.Black)
            if (expanded.value && obj != null) {
                // Plain values are listed before nested sections, so the expanded order differs
                // from the object's key order when the two kinds are mixed.
                obj.entries.filterNot { (_, value) -> value is JsonObject || value is JsonArray }
                    .forEach { (key, value) ->
                        KeyValueRow(csoCopy(key.humanize(), language), primitiveText(value))
                    }
                obj.entries.filter { (_, value) -> value is JsonObject || value is JsonArray }
                    .forEach { (key, value) -> CollapsibleJsonSection(csoCopy(key.humanize(), language), value) }
            }
        }
    }
}
