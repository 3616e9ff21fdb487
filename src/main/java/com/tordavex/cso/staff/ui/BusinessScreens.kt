/*
 * Compose screens for company records and settings. They keep edits in local snapshot state and
 * send saves and loads through CsoViewModel, whose published state flows back into the same
 * screens. Record screens share helpers at the end of the file: EDIT copies a listed row into a
 * draft map, and RecordForm saves that draft. Backups take two steps. First the view model
 * publishes a binary. The screen then hands it to the system create-document picker and writes it
 * on the IO dispatcher.
 */
package com.tordavex.cso.staff.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.FinanceWriteRequest
import com.tordavex.cso.staff.data.MarketingWriteRequest
import com.tordavex.cso.staff.data.SecureBinary
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.data.moduleDefinitions
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Business (finance, marketing, AI usage) and settings (backups, access, setup, security,
// passwords) screens. Forms show only where the user's editNav grants the module, as the server
// refuses the save otherwise.

private val cairo: ZoneId = ZoneId.of("Africa/Cairo")

/**
 * Pairs of record key and label, in the order both the form and the list use. FinanceScreen relies
 * on positions 2 to 5 being the four totals.
 */
private val financeFields = listOf(
    "branch" to "Branch", "date" to "Date", "salesTotal" to "Sales total", "cashTotal" to "Cash total",
    "cardTotal" to "Card total", "expenseTotal" to "Expense total", "status" to "Status", "note" to "Note",
)

/**
 * Keys and labels for marketing tasks, in form and list order.
 */
private val marketingFields = listOf(
    "title" to "Title", "owner" to "Owner", "status" to "Status", "channel" to "Channel",
    "dueDate" to "Due date", "proof" to "Proof requirement",
)

@Composable
fun FinanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The draft starts with today's Cairo date and is kept only across recomposition. Clearing it
    // after a save also drops the date.
    val draft = remember { mutableStateMapOf("date" to LocalDate.now(cairo).toString()) }
    ScreenList("Finance", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canEdit(state, "FIN")) {
                // slice(2..5) picks salesTotal, cashTotal, cardTotal and expenseTotal. Each must
                // parse as a Double, so "1200.50" passes, while a blank or "1,200" gives null and
                // disables Save.
                val amounts = financeFields.slice(2..5).map { draft[it.first]?.toDoubleOrNull() }
                RecordForm(financeFields, draft, !state.loading && amounts.all { it != null }) {
                    // The four parsed amounts are passed in slice order, and a missing id is sent
                    // as an empty string. The trailing lambda handed to the view model clears the
                    // draft.
                    vm.saveFinanceRecord(FinanceWriteRequest(draft["id"].orEmpty(), draft["branch"].orEmpty(), draft["date"].orEmpty(),
                        amounts[0]!!, amounts[1]!!, amounts[2]!!, amounts[3]!!, draft["status"].orEmpty(), draft["note"].orEmpty())) { draft.clear() }
                }
            }
            // Rows offer EDIT only when the user can edit FIN. Otherwise the null draft makes
            // EditableRecords fall back to plain JSON cards.
            EditableRecords(modules["fin"], financeFields, draft.takeIf { canEdit(state, "FIN") })
        }
    }
}

@Composable
fun MarketingScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val draft = remember { mutableStateMapOf<String, String>() }
    val editable = canEdit(state, "MKT")
    // The social summary loads once when the screen opens.
    LaunchedEffect(Unit) { vm.loadSocialSummary() }
    val social = state.socialSummary
    // The saved sources are the url fields of the summary's sources array. Entries without a url
    // are skipped.
    val saved = (social?.get("sources") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.text("url") }
    // One blank field stays at the end for adding a source; the list resets to what the server
    // holds whenever a new summary arrives.
    val sources = remember(social) { mutableStateListOf(*(saved + "").toTypedArray()) }
    ScreenList("Marketing", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (editable) {
                // Save is enabled whenever nothing is loading, and no field is required.
                RecordForm(marketingFields, draft, !state.loading) {
                    vm.saveMarketingTask(MarketingWriteRequest(draft["id"].orEmpty(), draft["title"].orEmpty(), draft["owner"].orEmpty(),
                        draft["status"].orEmpty(), draft["channel"].orEmpty(), draft["dueDate"].orEmpty(), draft["proof"].orEmpty())) { draft.clear() }
                }
            }
            EditableRecords(modules["mkt"], marketingFields, draft.takeIf { editable })
            SectionTitle("Social Media Engine")
            if (saved.isEmpty()) EmptyCard("No social sources configured.")
            if (editable) {
                sources.forEachIndexed { index, url ->
                    OutlinedTextField(url, { sources[index] = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Source URL")) }, singleLine = true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Saving sends only non-blank entries, trimmed and wrapped as objects with a
                    // url key.
                    Button({ vm.saveSocialSources(sources.filter { it.isNotBlank() }.map { JsonObject(mapOf("url" to JsonPrimitive(it.trim()))) }) },
                        Modifier.weight(1f), enabled = !state.loading, shape = RoundedCornerShape(6.dp)) { Text(csoText("SAVE SOURCES"), fontWeight = FontWeight.Black) }
                    // COLLECT NOW depends on the sources the server already holds, not on unsaved
                    // edits.
                    OutlinedButton({ vm.runSocialIngestion() }, Modifier.weight(1f), enabled = !state.loading && saved.isNotEmpty(), shape = RoundedCornerShape(6.dp)) {
                        Text(csoText("COLLECT NOW"), fontWeight = FontWeight.Black)
                    }
                }
            } else {
                // Users without MKT edit rights see the saved URLs read-only.
                saved.forEach { KeyValueRow("Source URL", it) }
            }
            // Totals and latest metrics render only once a summary has arrived.
            if (social != null) {
                SectionTitle("TOTALS")
                JsonCards(social["totals"])
                SectionTitle("LATEST METRICS")
                JsonCards(social["latestMetrics"])
            }
        }
    }
}

// The month is counted back from the current Cairo month, the one the view model opens with.
@Composable
fun AIUsageCostsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // offset counts months from the current Cairo month and survives recreation. It never goes
    // above 0 because Next is disabled at 0, so -2 shows the month two before the current one.
    var offset by rememberSaveable { mutableLongStateOf(0L) }
    val monthKey = YearMonth.now(cairo).plusMonths(offset).toString()
    // Usage already in state counts only when its monthKey matches the month shown.
    val usage = state.aiUsage?.takeIf { it.text("monthKey") == monthKey }
    LaunchedEffect(monthKey) {
        // A load starts for each new month key unless that month is already in state or a load is
        // running. The effect reads usage and the loading flag from the composition in which the
        // key changed.
        if (usage == null && !state.executiveDataLoading) vm.loadAIUsage(monthKey)
    }
    ScreenList("AI Usage & Costs", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton({ offset -= 1 }, enabled = !state.executiveDataLoading) { Icon(Icons.AutoMirrored.Filled.ArrowBack, csoText("Previous month")) }
                Text(monthKey, Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Black)
                // Next is enabled only while a past month is shown.
                OutlinedButton({ offset += 1 }, enabled = !state.executiveDataLoading && offset < 0) { Icon(Icons.AutoMirrored.Filled.ArrowForward, csoText("Next month")) }
            }
            if (usage == null) {
                EmptyCard("No server data available.")
            } else {
                JsonCards(usage["totals"])
                SectionTitle("By feature")
                JsonCards(usage["byFeature"])
                SectionTitle("By model")
                JsonCards(usage["byModel"])
            }
        }
    }
}

@Composable
fun CompanyBackupsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val backups = state.companyBackups
    // The selected scopes live only in this composition. The choices come from the scopes array in
    // the backups state.
    val scopes = remember { mutableStateListOf<String>() }
    // The from and to months default to the current Cairo month as yyyy-MM text. They are sent
    // trimmed and are not checked here.
    var monthFrom by rememberSaveable { mutableStateOf(YearMonth.now(cairo).toString()) }
    var monthTo by rememberSaveable { mutableStateOf(YearMonth.now(cairo).toString()) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher's callback only gets the chosen URI, so the fetched file waits here meanwhile.
    var pending by remember { mutableStateOf<SecureBinary?>(null) }
    // The picker proposes a zip file. Its callback takes the waiting binary and clears it, so the
    // binary is written at most once.
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val binary = pending
        pending = null
        // A cancelled picker, or a callback with no binary waiting, reports failure to the view
        // model without writing anything.
        if (uri == null || binary == null) return@rememberLauncherForActivityResult vm.finishCompanyBackupSave(false)
        scope.launch {
            // The write runs on the IO dispatcher, and any exception counts as failure. The
            // outcome is then reported back from the screen's scope.
            val saved = withContext(Dispatchers.IO) { runCatching { writeReportDocument(context, uri, binary) }.isSuccess }
            vm.finishCompanyBackupSave(saved)
        }
    }
    // When the view model publishes a backup binary, it is parked in pending and the picker opens
    // with the binary's file name. The effect is keyed on the binary, so the same instance does
    // not open the picker twice.
    LaunchedEffect(state.companyBackupBinary) {
        val binary = state.companyBackupBinary ?: return@LaunchedEffect
        pending = binary
        createDocument.launch(binary.fileName)
    }
    ScreenList("Company Backups", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (canEdit(state, "COMPANY_BACKUPS")) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a chip toggles its scope: remove returns false when the scope was
                    // not selected, and it is then added.
                    strings(backups?.get("scopes")).forEach { name ->
                        FilterChip(name in scopes, { if (!scopes.remove(name)) scopes.add(name) }, label = { Text(name) })
                    }
                }
                OutlinedTextField(monthFrom, { monthFrom = it }, Modifier.fillMaxWidth(), label = { Text(csoText("From month")) }, singleLine = true)
                OutlinedTextField(monthTo, { monthTo = it }, Modifier.fillMaxWidth(), label = { Text(csoText("To month")) }, singleLine = true)
                // Creating a backup needs at least one scope and no executive load in progress.
                Button({ vm.createCompanyBackup(scopes.toList(), monthFrom.trim(), monthTo.trim()) }, Modifier.fillMaxWidth(),
                    enabled = !state.executiveDataLoading && scopes.isNotEmpty(), shape = RoundedCornerShape(6.dp)) { Text(csoText("CREATE BACKUP"), fontWeight = FontWeight.Black) }
            }
            val jobs = (backups?.get("jobs") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            if (jobs.isEmpty()) EmptyCard("No records.")
            jobs.forEach { job ->
                val id = job.text("id").orEmpty()
                // A job without a fileName uses its id with a zip extension.
                val fileName = job.text("fileName") ?: "$id.zip"
                RecordSurface {
                    JsonRecordCard(fileName, "${job.text("status").orEmpty()} · ${strings(job["scopes"]).joinToString()}", job)
                    // Only a backup created in this session has its download token in state.
                    if (id in state.companyBackupTokens) {
                        TextButton({ vm.downloadCompanyBackup(id, fileName) }, enabled = !state.executiveDataLoading) { Text(csoText("DOWNLOAD"), fontWeight = FontWeight.Black) }
                    }
                }
            }
        }
    }
}

@Composable
fun AccessScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // Module titles are translated with the language from the composition local.
    val language = LocalCsoLanguage.current
    val people = (modules["admin"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    // selected is a username and survives recreation. The person is looked up by it on each
    // composition and stays null until a chip is picked.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    val person = people.firstOrNull { it.text("username") == selected }
    // Drafts restart from the server's lists whenever another person is picked or a save returns.
    val view = remember(person) { mutableStateListOf(*strings(person?.get("view")).toTypedArray()) }
    val edit = remember(person) { mutableStateListOf(*strings(person?.get("edit")).toTypedArray()) }
    ScreenList("Access Control", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                people.forEach { row ->
                    FilterChip(row.text("username") == selected, { selected = row.text("username") }, label = { Text(row.text("name") ?: row.text("username").orEmpty()) })
                }
            }
            // With no one picked, the column ends after the chip row with a no-records card.
            if (person == null) return@Column EmptyCard("No records.")
            // Every defined module is listed, plus any code in the person's view list that is not
            // a defined module, each once.
            val codes = (moduleDefinitions.map { it.id } + view).distinct()
            codes.forEach { code ->
                val title = csoCopy(moduleDefinition(code).title, language)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f))
                    // Edit rights need view rights: ticking EDIT grants VIEW, clearing VIEW drops EDIT.
                    Text(csoText("VIEW"))
                    Checkbox(code in view, { on -> if (on) view.add(code) else { view.remove(code); edit.remove(code) } },
                        Modifier.semantics { contentDescription = "$title ${csoCopy("VIEW", language)}" })
                    Text(csoText("EDIT"))
                    Checkbox(code in edit, { on -> if (on) { edit.add(code); if (code !in view) view.add(code) } else edit.remove(code) },
                        Modifier.semantics { contentDescription = "$title ${csoCopy("EDIT", language)}" })
                }
            }
            // The checkboxes can be changed by anyone, but only ADMIN editors get the button that
            // sends them.
            if (canEdit(state, "ADMIN")) {
                // Both lists are sent in the order of codes and filtered to the ticked entries, so
                // edit codes that are not in codes are dropped.
                Button({ vm.updateAccess(person.text("username").orEmpty(), codes.filter { it in view }, codes.filter { it in edit }) },
                    Modifier.fillMaxWidth(), enabled = !state.loading, shape = RoundedCornerShape(6.dp)) { Text(csoText("SAVE"), fontWeight = FontWeight.Black) }
            }
        }
    }
}

@Composable
fun SetupScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The saved roles are a JSON object mapping role code to title. A missing setup or roles value
    // gives an empty map.
    val saved = ((modules["setup"] as? JsonObject)?.get("roles") as? JsonObject).orEmpty()
    // The editable map is rebuilt whenever the server's roles change, so newer server data
    // replaces unsaved edits.
    val roles = remember(saved) { mutableStateMapOf(*saved.mapValues { it.value.jsonPrimitive.contentOrNull.orEmpty() }.toList().toTypedArray()) }
    var newCode by remember { mutableStateOf("") }
    var newTitle by remember { mutableStateOf("") }
    val editable = canEdit(state, "SETUP")
    ScreenList("Setup", "Company identity, roles and organization", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            EmptyCard("Company identity is managed by the Cloudflare tenant configuration.")
            // Rows are sorted by code. Each title field writes into the map, and the fields are
            // disabled without SETUP edit rights.
            roles.keys.sorted().forEach { code ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(roles[code].orEmpty(), { roles[code] = it }, Modifier.weight(1f), enabled = editable, label = { Text(code) }, singleLine = true)
                    if (editable) TextButton({ roles.remove(code) }) { Text(csoText("Delete")) }
                }
            }
            if (editable) {
                OutlinedTextField(newCode, { newCode = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Role code")) }, singleLine = true)
                OutlinedTextField(newTitle, { newTitle = it }, Modifier.fillMaxWidth(), label = { Text(csoText("New role")) }, singleLine = true)
                Button({
                    // The new role is added only when its trimmed code is non-empty. A code that
                    // already exists takes the new title, because the later pair wins in map plus.
                    // The trailing lambda clears the new-role fields.
                    vm.saveSetupRoles(roles.toMap() + listOfNotNull(newCode.trim().takeIf { it.isNotEmpty() }?.let { it to newTitle.trim() })) {
                        newCode = ""
                        newTitle = ""
                    }
                }, Modifier.fillMaxWidth(), enabled = !state.loading, shape = RoundedCornerShape(6.dp)) { Text(csoText("SAVE"), fontWeight = FontWeight.Black) }
            }
        }
    }
}

@Composable
fun SecurityScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The audit lists load once when the screen opens.
    LaunchedEffect(Unit) { vm.loadSecurityAudits() }
    var confirmClear by remember { mutableStateOf(false) }
    ScreenList("Security", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Screenshot attempts")
            if (state.screenshotAttempts.isEmpty()) EmptyCard("No records.")
            // Each attempt shows its name, or its username when the name is missing, along with
            // its module and formatted time.
            state.screenshotAttempts.forEach { JsonRecordCard(it.text("name") ?: it.text("username").orEmpty(), "${it.text("module").orEmpty()} · ${time(it)}", it) }
            // The clear button shows only for SECURITY editors and only when there are attempts to
            // clear. It opens a confirmation first.
            if (canEdit(state, "SECURITY") && state.screenshotAttempts.isNotEmpty()) {
                OutlinedButton({ confirmClear = true }, Modifier.fillMaxWidth(), enabled = !state.loading, shape = RoundedCornerShape(6.dp)) {
                    Text(csoText("Clear all screenshot attempts?"), fontWeight = FontWeight.Black)
                }
            }
            SectionTitle("Login attempts")
            if (state.loginAttempts.isEmpty()) EmptyCard("No records.")
            state.loginAttempts.forEach { JsonRecordCard(it.text("identity").orEmpty(), "${it.text("method").orEmpty()} · ${it.text("reason").orEmpty()} · ${time(it)}", it) }
        }
    }
    // The dialog sits outside the list. YES closes it and asks the view model to clear, while NO
    // or dismissing only closes it.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text(csoText("Clear all screenshot attempts?"), fontWeight = FontWeight.Black) },
            text = { Text(csoText("This removes the server screenshot audit list for TAREK.")) },
            confirmButton = { TextButton({ confirmClear = false; vm.clearScreenshotAttempts() }) { Text(csoText("YES"), fontWeight = FontWeight.Black) } },
            dismissButton = { TextButton({ confirmClear = false }) { Text(csoText("NO")) } },
        )
    }
}

@Composable
fun PasswordsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    LaunchedEffect(Unit) { vm.loadPasswordAccounts() }
    // selected is the username whose password field is open and survives recreation. The typed
    // password does not.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf("") }
    ScreenList("Passwords", "Passwords are never displayed. Enter a new password only when you want to create or change this account.", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty card is held back while the accounts are still loading.
            if (state.passwordAccounts.isEmpty() && !state.passwordAccountsLoading) EmptyCard("No records.")
            state.passwordAccounts.forEach { account ->
                val username = account.text("username").orEmpty()
                // Tapping an account opens its new-password field.
                RecordSurface({ selected = username; password = "" }) {
                    JsonRecordCard(account.text("name") ?: username, "$username · ${account.text("branch").orEmpty()}", account)
                    if (selected == username) {
                        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(csoText("New password")) }, singleLine = true)
                        // The typed password is cleared right after the request goes to the view
                        // model. The button is disabled while a reset is running.
                        Button({ vm.resetTeamPassword(username, password); password = "" }, Modifier.fillMaxWidth(), enabled = !state.passwordResetInFlight,
                            shape = RoundedCornerShape(6.dp)) { Text(csoText("SAVE"), fontWeight = FontWeight.Black) }
                    }
                }
            }
        }
    }
}

// Text fields for a record's editable keys; the record's id rides along in the draft when an
// existing record was picked for editing.
@Composable
private fun RecordForm(fields: List<Pair<String, String>>, draft: SnapshotStateMap<String, String>, enabled: Boolean, onSave: () -> Unit) {
    // The EDITING header shows only while the draft holds a non-blank id copied from a row.
    if (!draft["id"].isNullOrBlank()) Text("${csoText("EDITING")} ${draft["id"]}", fontWeight = FontWeight.Black)
    fields.forEach { (key, label) ->
        OutlinedTextField(draft[key].orEmpty(), { draft[key] = it }, Modifier.fillMaxWidth(), label = { Text(csoText(label)) }, singleLine = true)
    }
    // Whether Save is enabled is decided by the caller.
    Button(onSave, Modifier.fillMaxWidth(), enabled = enabled, shape = RoundedCornerShape(6.dp)) { Text(csoText("SAVE"), fontWeight = FontWeight.Black) }
}

@Composable
private fun EditableRecords(element: kotlinx.serialization.json.JsonElement?, fields: List<Pair<String, String>>, draft: SnapshotStateMap<String, String>?) {
    val rows = (element as? JsonArray)?.mapNotNull { it as? JsonObject }
    // Data that is not an array, or a null draft because the user cannot edit, falls back to plain
    // JSON cards.
    if (rows == null || draft == null) return JsonCards(element)
    if (rows.isEmpty()) EmptyCard("No records.")
    rows.forEach { row ->
        RecordSurface {
            fields.forEach { (key, label) -> KeyValueRow(label, row.text(key).orEmpty()) }
            // EDIT clears the draft first so no keys linger from an earlier record. It then copies
            // every field plus the id, with empty text for any that are missing.
            TextButton({ draft.clear(); (fields.map { it.first } + "id").forEach { key -> draft[key] = row.text(key).orEmpty() } }) {
                Text(csoText("EDIT"), fontWeight = FontWeight.Black)
            }
        }
    }
}

@Composable
private fun RecordSurface(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // The surface becomes clickable only when an onClick is given.
    Surface(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(8.dp)) { content() }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(csoText(text), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
}

/**
 * Edit rights come from the user's editNav, and with no user the answer is false.
 */
private fun canEdit(state: CsoUiState, code: String) = state.user?.editNav?.contains(code) == true

/**
 * Collects the text of each primitive entry in an array. Objects, nested arrays and JSON nulls are
 * dropped, and a non-array gives an empty list.
 */
private fun strings(element: kotlinx.serialization.json.JsonElement?) = (element as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

/**
 * Formats the atMs value as yyyy-MM-dd HH:mm in Cairo time, or gives empty text when the field is
 * missing or not a number.
 */
private fun time(row: JsonObject): String = row.text("atMs")?.toLongOrNull()
    ?.let { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(it).atZone(cairo)) }.orEmpty()
