package com.tordavex.cso.staff.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

@Composable
fun ScreenList(
    title: String,
    subtitle: String,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val lang = LocalCsoLanguage.current
    // imePadding lifts the list above the on-screen keyboard when it opens.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(text = csoCopy(title, lang), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            // A blank or whitespace-only subtitle draws no second line.
            if (subtitle.isNotBlank()) {
                Text(csoCopy(subtitle, lang), color = Color.Gray, fontWeight = FontWeight.Medium)
            }
        }
        // All of content sits in one lazy item, so it is composed and measured as a single block
        // rather than item by item.
        item {
            content()
        }
    }
}

@Composable
private fun PeopleModuleScreen(
    title: String,
    element: JsonElement,
    modifier: Modifier = Modifier
) {
    ScreenList(title, "Live Cloudflare data", modifier) {
        JsonCards(element)
    }
}
