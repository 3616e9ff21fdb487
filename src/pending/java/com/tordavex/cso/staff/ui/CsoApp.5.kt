package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoUser
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import java.util.Locale

// The main shell's header: user name and title, the language row, and the module selector.
@Composable
private fun MainShellContent(state: CsoUiState, model: CsoViewModel, user: CsoUser) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted column takes the leftover width, pushing the language buttons to the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = user.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                Text(
                    text = user.title,
                    color = Color.Gray,
                    fontWeight = FontWeight.SemiBold
                )
            }
            listOf("EN", "AR", "RU").forEach { code ->
                val selected = state.language == code
                // Remembering the lambda per model and code hands LanguageButton the same instance
                // across recompositions.
                val onClick: () -> Unit = remember(model, code) {
                    {
                        model.setLanguage(code)
                    }
                }
                LanguageButton(code, selected, onClick)
            }
        }
        Spacer(Modifier.height(12.dp))
        ModuleSelector(state, model::selectModule, model::toggleModulePicker)
    }
}

private fun readNameSet(state: MutableState<Set<String>>): Set<String> = state.value

@Composable
private fun LanguageButton(s: String, z: Boolean, function: () -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (z) csoActionBlue else Color(0xFFF4F4F5))
            .clickable(onClick = function)
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Text(
            text = s,
            color = if (z) Color.White else Color.Gray,
            fontWeight = FontWeight.Black
        )
    }
}

/** Loosely matches two user names after normalizing them; either may contain the other. */
private fun sameUserName(left: String?, right: String?): Boolean {
    val a = normalizeUserName(left)
    val b = normalizeUserName(right)
    // The blank checks are needed because an empty string is contained in every string. Without
    // them, any name would match one that normalizes to nothing. Containment lets "ann" match
    // "joanne".
    return a.isNotBlank() && b.isNotBlank() && (a == b || a.contains(b) || b.contains(a))
}

private fun normalizeUserName(value: String?): String {
    // Lowercasing with Locale.ROOT keeps the result independent of device locale. Anything outside
    // a-z and 0-9 is dropped, so "O'Neil, J." becomes "oneilj", while a name written only in
    // Arabic or Cyrillic letters becomes empty. Null is treated as empty.
    return (value ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
}
