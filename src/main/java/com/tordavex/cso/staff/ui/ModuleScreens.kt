package com.tordavex.cso.staff.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.SecureBinary
import com.tordavex.cso.staff.data.moduleDefinition
import kotlinx.serialization.json.JsonObject

// The module screens that ModuleScreen routes to, in their first form: each shows its module's
// server data (read under the lowercased code, as the generic viewer does) with the JSON cards.

@Composable
private fun ModuleDataScreen(code: String, modules: JsonObject, modifier: Modifier, title: String = moduleDefinition(code).title) {
    ScreenList(title, "", modifier) { JsonCards(modules[code.lowercase()]) }
}

@Composable

@Composable


@Composable


@Composable

@Composable

@Composable

@Composable




@Composable


@Composable


@Composable


@Composable


@Composable
