package com.tordavex.cso.staff.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import kotlinx.serialization.json.JsonElement

// Tapping the header row toggles whether the JSON cards below it are shown.
@Composable
fun CollapsibleJsonSection(title: String, language: String, element: JsonElement) {
    // rememberSaveable keeps the open flag across configuration changes and activity recreation,
    // so an expanded section stays expanded; it starts collapsed.
    val open = rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(csoCopy(title, language), Modifier.weight(1f), fontWeight = FontWeight.Black)
            Text(csoText(if (open.value) "HIDE" else "OPEN"), color = csoActionBlue, fontWeight = FontWeight.Black)
        }
        // The cards are composed only while open, so a collapsed section builds nothing for its
        // JSON.
        if (open.value) Box(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) { JsonCards(element, 1) }
    }
}

@Composable
fun KeyValueRow(label: String, value: String) {
    // The language comes from the composition local here, while CollapsibleJsonSection takes it as
    // a parameter.
    val language = LocalCsoLanguage.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(csoCopy(label, language), Modifier.weight(0.45f), color = Color.Gray, fontWeight = FontWeight.SemiBold)
        // Only the label goes through csoCopy; the value is shown exactly as given.
        Text(value, Modifier.weight(0.55f), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EmptyCard(text: String) {
    val language = LocalCsoLanguage.current
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Text(csoCopy(text, language), Modifier.padding(14.dp), color = Color.Gray)
    }
}
