package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.data.navigationWithVirtualModules
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoBackground

/**
 * Header row showing the current module. Tapping it toggles a menu of the user's visible modules
 * grouped by department, followed by a sign-out row.
 */
@Composable
private fun ModuleSelector(
    state: CsoUiState,
    onModuleSelected: (String) -> Unit,
    onSignOut: () -> Unit
) {
    // Open or closed is held only in this composable's remembered state. It starts closed whenever
    // the selector enters composition.
    var expanded by remember { mutableStateOf(false) }
    val selectedDefinition = moduleDefinition(state.selectedModule)
    // With no signed-in user this is empty, so every section is skipped and only the sign-out row
    // shows when expanded.
    val visibleModules = state.user?.let(::navigationWithVirtualModules).orEmpty()
    // Menu sections and the module routes listed under each one
    val modulesByDepartment = listOf(
        "FATIMA AI" to setOf("FATIMA_AI"),
        "CHECK-IN / OUT" to setOf("QR_DISPLAY", "NFC", "CHECK", "PRESENT", "ATTENDANCE", "ATTENDANCE_CORRECTIONS", "MANAGER_CHECKIN"),
        "PEOPLE" to setOf("HR", "TEAM_PERFORMANCE", "PERFORMANCE", "OPERATION_EVALUATION", "MY_PERFORMANCE", "REPORTS", "SUPPORT", "ORG", "HELP"),
        "LEARNING" to setOf("LIBRARY"),
        "COMMUNICATION" to setOf("COMMAND", "OPS", "TRICHAT", "OPERATION_CHAT"),
        "SHIFTS" to setOf("ROSTER", "ROSTER_BOARD", "SHIFT_PLANNER", "MY_ROSTER", "SHIFT_REPORT", "SHIFTS", "FINES", "MY_FINES"),
        "BUSINESS" to setOf("FIN", "MKT", "AI_USAGE_COSTS"),
        "SETTINGS" to setOf("SETUP", "SECURITY", "PASSWORDS", "ADMIN", "COMPANY_BACKUPS")
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header shows the selected module's title even when that route is not in
            // visibleModules.
            Text(csoCopy(selectedDefinition.title, state.language), modifier = Modifier.weight(1f), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            Text(if (expanded) "⌃" else "⌄", color = csoActionBlue, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        }
        if (expanded) {
            // The height cap comes before verticalScroll, so the list scrolls once its sections
            // are taller than 430dp instead of pushing the sign-out row off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sections appear in the order of modulesByDepartment. Within a section, routes
                // keep their order from visibleModules, because filter preserves it. A visible
                // route that is in none of these sets is never listed.
                modulesByDepartment.forEach { (department, modules) ->
                    val departmentModules = visibleModules.filter { it in modules }
                    // A section with no visible routes is skipped, heading included, so the menu
                    // never shows an empty department.
                    if (departmentModules.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(csoBackground, RoundedCornerShape(8.dp))
                                .padding(vertical = 4.dp)
                        ) {
                            Text(
                                csoCopy(department, state.language),
                                color = Color.Gray,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
                            )
                            departmentModules.forEach { route ->
                                val selected = route == state.selectedModule
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 6.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(if (selected) csoActionBlue else Color.Transparent)
                                        .clickable {
                                            // The selection is reported first, then the menu
                                            // collapses.
                                            onModuleSelected(route)
                                            expanded = false
                                        }
                                        .padding(horizontal = 12.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        csoCopy(moduleDefinition(route).title, state.language),
                                        modifier = Modifier.weight(1f),
                                        fontWeight = FontWeight.Bold,
                                        color = if (selected) Color.White else Color.Black
                                    )
                                    if (selected) Text(csoText("✓"), color = Color.White, fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }
            // This row sits outside the scrolling column, so sign-out stays visible below the list
            // however many modules are listed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFEEEE))
                    .clickable {
                        // The menu also collapses after sign-out, so it does not reopen expanded
                        // while this composable stays in composition.
                        onSignOut()
                        expanded = false
                    }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(csoCopy("SIGN OUT", state.language), fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
