/*
 * Builds the HR, organization, performance, operation evaluation and help screens, plus the small
 * widgets they share. Forms hold their drafts in remembered Compose state, check only basic
 * conditions, and call a view model write. Several forms close or reset only in the success
 * callback they pass along. Deleting an employee joins three pieces of state: HrEmployeeRecord
 * sets the candidate and a waiting flag, and HrScreen collects NFC scans from DeviceScanBus while
 * both are set. The JSON helpers at the end turn a missing key or a wrongly typed value into an
 * empty list or false, so screens render before data arrives.
 */
package com.tordavex.cso.staff.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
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
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.DeviceScanBus
import com.tordavex.cso.staff.data.EvaluationSessionWriteRequest
import com.tordavex.cso.staff.data.HrEmployeeAccountRequest
import com.tordavex.cso.staff.data.HrEmployeeUpsertRequest
import com.tordavex.cso.staff.data.PendingUpload
import com.tordavex.cso.staff.data.QualityWriteRequest
import com.tordavex.cso.staff.data.canEditPerformance
import com.tordavex.cso.staff.data.newEmployeeLoginInputIsComplete
import com.tordavex.cso.staff.data.performanceQualityTeamEvaluators
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoRed
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

// The people modules: HR records and onboarding, company values, performance periods with 1:1
// feedback, the CEO's operation evaluation, and help. Each reads its module's server data from
// state.modules and writes through the view model, whose reply refreshes that data.

private val hrDocumentTypes = arrayOf("image/jpeg", "image/png", "application/pdf")

@Composable
fun HrScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The context is captured here because the picker callback runs outside composition and needs
    // it to read the chosen file.
    val context = LocalContext.current
    // Uploads run in this scope, so they are cancelled if the HR screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Runs once each time the screen enters the composition, not on recomposition.
    LaunchedEffect(Unit) { vm.refreshHr() }
    // A missing user, or one without "HR" in editNav, gets the read-only view.
    val canEdit = state.user?.editNav?.contains("HR") == true
    val employees = (modules["hr"] as? JsonObject).rows("employees")
    // An empty string means no record is expanded. Only one employee record is open at a time.
    val selectedId = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(HrOnboardingDraft()) }
    // Files picked during onboarding are held here until SAVE. They are displayed and sent in the
    // order given by HrPendingUploadKeyComparator.
    val onboardingDocuments = remember { mutableStateOf(mapOf<String, PendingUpload>()) }
    // Set only by SAVE when the login input is half filled. It is cleared by the next SAVE
    // attempt.
    val loginMessage = remember { mutableStateOf(false) }
    // The target is read when the picker returns, so it must be set before each launch. The second
    // value is null for the onboarding form and the employee id for an existing record.
    val uploadTarget = remember { mutableStateOf<Pair<String, String?>>("EX" to null) }
    // These two values are shared with HrEmployeeRecord: it sets them, and the NFC effect below
    // reads them.
    val deleteCandidate = remember { mutableStateOf<JsonObject?>(null) }
    val waitingForDeleteNfc = remember { mutableStateOf(false) }
    // A cancelled picker returns null, and nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { HrDocumentUpload(context, uri, uploadTarget.value, vm, onboardingDocuments)(this) }
    }
    // Collects only while a delete waits for the employee's chip; the handler clears the wait.
    val candidate = deleteCandidate.value
    // When the flag or the candidate changes, the effect restarts. Turning the flag off cancels
    // the running collection. collectLatest drops the handling of an earlier scan when a newer one
    // arrives.
    LaunchedEffect(waitingForDeleteNfc.value, candidate) {
        if (waitingForDeleteNfc.value && candidate != null) {
            DeviceScanBus.nfcLoginScans.collectLatest(HrNfcDeleteHandler(vm, candidate, waitingForDeleteNfc, deleteCandidate, selectedId))
        }
    }
    ScreenList("HR", "Secure HR onboarding", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The button is hidden while the form is open, so only one onboarding draft exists at
            // a time.
            if (canEdit && !adding.value) Action("ADD NEW EMPLOYEE") { adding.value = true }
            if (adding.value) {
                // A local helper that binds one field to the draft. Each keystroke replaces the
                // draft with a copy in which only that property is changed.
                @Composable
                fun F(label: String, value: String, set: HrOnboardingDraft.(String) -> HrOnboardingDraft) =
                    Field(label, value) { draft.value = draft.value.set(it) }
                // This snapshot of the draft feeds both the fields and the SAVE handler within
                // this composition.
                val d = draft.value
                F("Employee ID", d.employeeId) { copy(employeeId = it) }
                F("Full name", d.fullName) { copy(fullName = it) }
                F("Date of Birth (DD/MM/YYYY)", d.dateOfBirth) { copy(dateOfBirth = it) }
                F("Phone including country code", d.phone) { copy(phone = it) }
                F("Email", d.email) { copy(email = it) }
                Note("Login is optional. Use any username and password that suits the employee.")
                F("Username", d.username) { copy(username = it) }
                F("Temporary password", d.password) { copy(password = it) }
                // Every onboarding value is kept as a free string. Nothing here checks the date
                // format, phone or salary before sending.
                F("Qualified", d.armyQualified) { copy(armyQualified = it) }
                F("Finished Army Service", d.armyServiceFinished) { copy(armyServiceFinished = it) }
                F("New role", d.jobTitle) { copy(jobTitle = it) }
                F("Reports to", d.parentId) { copy(parentId = it) }
                F("Termination", d.terminationOption) { copy(terminationOption = it) }
                F("Job description", d.jobDescription) { copy(jobDescription = it) }
                F("Salary in EGP", d.salary) { copy(salary = it) }
                F("Monthly leadership bonus", d.leadershipBonus) { copy(leadershipBonus = it) }
                Note("Allowed: JPG, JPEG, PNG or PDF. Maximum 12 MB.")
                // Picked files are listed by key and file name, in the same order in which SAVE
                // will send them.
                onboardingDocuments.value.values.sortedWith(HrPendingUploadKeyComparator()).forEach { KeyValueRow(it.key, it.fileName) }
                // Resets the target to the onboarding form before opening the picker, so a file
                // meant for the draft is never attached to an expanded record.
                Action("CHOOSE FILE") { uploadTarget.value = "EX" to null; picker.launch(hrDocumentTypes) }
                if (loginMessage.value) Note("Enter both username and password, or leave both empty.", csoRed)
                Note("SAVE writes the employee record to CSO and transfers selected files over HTTPS to the private HR R2 bucket.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only a full name is required. The button is also disabled while the view
                    // model is loading.
                    Action("SAVE", enabled = d.fullName.isNotBlank() && !state.loading) {
                        // A half-entered login is refused here; both blank means no account.
                        val login = newEmployeeLoginInputIsComplete(d.username, d.password)
                        loginMessage.value = !login && (d.username.isNotBlank() || d.password.isNotEmpty())
                        if (loginMessage.value) return@Action
                        // Text values are trimmed, except the password. A blank "Reports to"
                        // becomes null. The new employee's id selects its record, and the draft,
                        // files and form are cleared only in onSuccess.
                        vm.upsertHrEmployee(
                            HrEmployeeUpsertRequest(
                                fullName = d.fullName.trim(), title = d.jobTitle.trim(), parentId = d.parentId.trim().ifBlank { null },
                                phone = d.phone.trim(), email = d.email.trim(), blocked = d.blocked,
                                fields = mapOf(
                                    "employeeId" to d.employeeId, "dateOfBirth" to d.dateOfBirth, "armyQualified" to d.armyQualified,
                                    "armyServiceFinished" to d.armyServiceFinished, "terminationOption" to d.terminationOption,
                                    "jobDescription" to d.jobDescription, "salary" to d.salary, "leadershipBonus" to d.leadershipBonus,
                                ).mapValues { it.value.trim() },
                            ),
                            documents = onboardingDocuments.value.values.sortedWith(HrPendingUploadKeyComparator()),
                            account = if (login) HrEmployeeAccountRequest(d.username.trim(), d.password) else null,
                            onEmployeeCreated = { selectedId.value = it },
                            onSuccess = {
                                draft.value = HrOnboardingDraft()
                                onboardingDocuments.value = emptyMap()
                                adding.value = false
                                // The documents went up after the record, so its reply lacks them.
                                vm.refreshHr()
                            },
                        )
                    }
                    // Cancel only closes the form. The draft and picked files are kept and
                    // reappear when ADD NEW EMPLOYEE is tapped again.
                    TextButton(onClick = { adding.value = false }) { Text(csoText("Cancel")) }
                }
            }
            // The list is read from the hr module on each composition, so a refresh reply redraws
            // it.
            if (employees.isEmpty()) EmptyCard("No records.")
            employees.forEach { employee ->
                val id = employee.text("id").orEmpty()
                // Tapping the open record closes it, and tapping another record switches to that
                // one.
                Card(Modifier.clickable { selectedId.value = if (selectedId.value == id) "" else id }) {
                    Text(employee.text("fullName").orEmpty(), fontWeight = FontWeight.Black)
                    Text(employee.text("title").orEmpty(), color = Color.Gray)
                    // The status label and its colour are decided separately. An archived and
                    // blocked employee reads "Archive" but is drawn in red.
                    Text(csoText(hrStatus(employee)), fontWeight = FontWeight.Bold, color = if (employee.flag("blocked")) csoRed else csoActionBlue)
                    if (selectedId.value == id) {
                        HrEmployeeRecord(employee, canEdit, state, vm, deleteCandidate, waitingForDeleteNfc) {
                            uploadTarget.value = "EX" to id
                            picker.launch(hrDocumentTypes)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Archived is checked before blocked, so an employee with both flags is reported as archived.
 */
private fun hrStatus(employee: JsonObject) = when {
    employee.flag("archived") -> "Archive"
    employee.flag("blocked") -> "BLOCKED"
    else -> "ACTIVE"
}

/**
 * The expanded record of one employee: editable fields, sign-in, documents and the block, archive
 * and delete actions. Local state is keyed by the employee id, so switching employees drops typed
 * edits and passwords.
 */
@Composable
private fun HrEmployeeRecord(
    employee: JsonObject,
    canEdit: Boolean,
    state: CsoUiState,
    vm: CsoViewModel,
    deleteCandidate: MutableState<JsonObject?>,
    waitingForDeleteNfc: MutableState<Boolean>,
    onUpload: () -> Unit,
) {
    val id = employee.text("id").orEmpty()
    val fields = (employee["fields"] as? JsonObject).orEmpty()
    // Only fields that were typed into are held here, so SAVE sends just the changed keys.
    val edits = remember(id) { mutableStateMapOf<String, String>() }
    // Prefilled with the saved username, so changing only the password keeps the same login name.
    val username = remember(id) { mutableStateOf(employee.text("username").orEmpty()) }
    val password = remember(id) { mutableStateOf("") }
    val confirm = remember(id) { mutableStateOf("") }
    val ceoPassword = remember(id) { mutableStateOf("") }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        (listOf("title", "phone", "email") + fields.keys).forEach { key ->
            val saved = (employee.text(key) ?: (fields[key] as? JsonPrimitive)?.content).orEmpty()
            // A typed value overrides the saved one until SAVE clears the edits.
            if (canEdit) Field(key, edits[key] ?: saved) { edits[key] = it } else KeyValueRow(key, saved)
        }
        // toMap copies the edits before clear() runs, so the view model receives the values and
        // not an emptied map.
        if (canEdit) Action("SAVE", enabled = edits.isNotEmpty()) { vm.saveHrFields(id, edits.toMap()); edits.clear() }

        Section("CSO SIGN-IN")
        KeyValueRow("Username", employee.text("username") ?: csoText("NOT SET"))
        if (canEdit) {
            Note("Passwords are never displayed. Enter a new password only when you want to create or change this account.")
            Field("Username", username.value) { username.value = it }
            Field("New password", password.value) { password.value = it }
            // The label depends on whether a username is already saved. Only the username is
            // required. The password field is cleared after the call, while the username stays.
            Action(if (employee.text("username") == null) "CREATE LOGIN" else "CHANGE LOGIN", enabled = username.value.isNotBlank()) {
                vm.saveHrEmployeeAccount(id, username.value, password.value)
                password.value = ""
            }
        }

        Section("UPLOAD")
        (employee["documents"] as? JsonArray)?.forEach { doc ->
            (doc as? JsonObject)?.let { KeyValueRow(it.text("category").orEmpty(), it.text("fileName").orEmpty()) }
        }
        // Without HR in editNav the record is read-only: no upload, block, archive or delete.
        if (!canEdit) return@Column
        Action("CHOOSE FILE", onClick = onUpload)

        // This flag chooses the button label, the warning text and the value sent by YES.
        val blocked = employee.flag("blocked")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These buttons only choose a confirmation step. Nothing is sent until YES or the
            // final Delete.
            Action(if (blocked) "UNBLOCK PERSON" else "BLOCK PERSON") { confirm.value = "access" }
            Action("Archive") { confirm.value = "archive" }
            // The employee is recorded as the delete candidate so that an NFC scan can complete
            // this deletion.
            Action("Delete") { confirm.value = "delete"; deleteCandidate.value = employee }
        }
        // An empty value means no confirmation is open. "access" and "archive" share one YES/NO
        // step.
        when (confirm.value) {
            "access", "archive" -> {
                Note(
                    when {
                        confirm.value == "archive" -> "The employee will leave active company lists and access will be blocked. The server record remains available."
                        blocked -> "This restores login access. It does not create or reopen a work session."
                        else -> "This immediately signs the person out, prevents every new login, and closes any active QR or NFC work session on the server."
                    }
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("YES") {
                        // For access, the negation of the current blocked flag is sent, which
                        // turns blocked into unblocked and the reverse. The step closes right
                        // away, without waiting for the reply.
                        if (confirm.value == "archive") vm.archiveHrEmployee(id) else vm.saveHrAccess(id, !blocked)
                        confirm.value = ""
                    }
                    TextButton(onClick = { confirm.value = "" }) { Text(csoText("NO")) }
                }
            }
            "delete" -> {
                Note("This permanently removes the employee record. Only CEO Tarek may continue.", csoRed)
                Field("CEO PASSWORD", ceoPassword.value) { ceoPassword.value = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Needs a typed password and no load in progress. The step stays open after
                    // the call, so the password can be corrected and sent again.
                    Action("Delete", enabled = ceoPassword.value.isNotEmpty() && !state.loading) { vm.deleteHrEmployee(id, ceoPassword.value) }
                    // Setting this flag starts the NFC collection in HrScreen, which uses the
                    // deleteCandidate set by the first Delete tap.
                    Action("NFC READ") { waitingForDeleteNfc.value = true }
                    // All three values are cleared together, which ends the NFC collection and
                    // forgets the candidate.
                    TextButton(onClick = { confirm.value = ""; waitingForDeleteNfc.value = false; deleteCandidate.value = null }) { Text(csoText("Cancel")) }
                }
                if (waitingForDeleteNfc.value) Note("HOLD PHONE NEAR APPROVED TAG", csoActionBlue)
            }
        }
    }
}

/**
 * Shows the company mission, vision and principles, with edit fields for users whose editNav
 * contains "ORG".
 */
@Composable
fun OrganizationScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val org = modules["org"] as? JsonObject
    // Principle entries that are not primitives are skipped.
    val principles = (org?.get("principles") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
    // Editable copies are keyed on the org object, so a new server reply replaces whatever was
    // typed.
    val mission = remember(org) { mutableStateOf(org?.text("mission").orEmpty()) }
    val vision = remember(org) { mutableStateOf(org?.text("vision").orEmpty()) }
    // One principle per line. The same text is split with lines() when saving.
    val lines = remember(org) { mutableStateOf(principles.joinToString("\n")) }
    ScreenList("Organization", "COMPANY VALUES", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Section("MISSION")
            // The display shows the saved server values, not the edit fields below it.
            Text(org?.text("mission") ?: csoText("NOT SET"))
            Section("VISION")
            Text(org?.text("vision") ?: csoText("NOT SET"))
            principles.forEach { Text("• $it") }
            if (state.user?.editNav?.contains("ORG") == true) {
                Field("Mission", mission.value) { mission.value = it }
                Field("Vision", vision.value) { vision.value = it }
                Field("Principles, one per line", lines.value, singleLine = false) { lines.value = it }
                // Splitting with lines() keeps blank lines, so a trailing newline sends one extra
                // empty principle.
                Action("SAVE", enabled = !state.loading) { vm.saveOrganizationValues(mission.value, vision.value, lines.value.lines()) }
            }
            // The people data is shown as a collapsible raw JSON section, and only when that
            // module exists.
            modules["people"]?.let { CollapsibleJsonSection("ORGANIZATION STRUCTURE", state.language, it) }
        }
    }
}

/**
 * Lists everyone in the chosen month, and expanding a person shows their performance detail.
 */
@Composable
fun PerformanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // Starts at the current month. Plain remember, so the chosen month is lost when the
    // composition is recreated.
    val period = remember { mutableStateOf(YearMonth.now()) }
    // The period is passed in YearMonth's year-month text form, and each month change triggers a
    // new load.
    LaunchedEffect(period.value) { vm.loadPerformancePeriod(period.value.toString()) }
    // The value can be null before the first load. rows then returns an empty list.
    val performance = modules["performance"] as? JsonObject
    val selectedId = remember { mutableStateOf("") }
    ScreenList("Performance", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PeriodSwitcher(period)
            val people = performance.rows("people")
            if (people.isEmpty()) EmptyCard("No records.")
            people.forEach { person ->
                val id = person.text("id").orEmpty()
                Card(Modifier.clickable { selectedId.value = if (selectedId.value == id) "" else id }) {
                    Text(person.text("name").orEmpty(), fontWeight = FontWeight.Black)
                    Text(person.text("title").orEmpty(), color = Color.Gray)
                    // Only reached when people is non-empty, which requires performance to be
                    // non-null, so the !! holds here. Editing depends on canEditPerformance for
                    // the user.
                    if (selectedId.value == id) PerformancePerson(person, performance!!, period.value.toString(), canEditPerformance(state.user), state, vm)
                }
            }
        }
    }
}

@Composable
fun MyPerformanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val period = remember { mutableStateOf(YearMonth.now()) }
    LaunchedEffect(period.value) { vm.loadPerformancePeriod(period.value.toString()) }
    val performance = modules["performance"] as? JsonObject
    // The signed-in user's own row is found by matching personId against each person's id.
    val me = performance.rows("people").firstOrNull { it.text("id") == state.user?.personId }
    ScreenList("My Performance", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PeriodSwitcher(period)
            // Always read-only: your own record is shown, but never edited from this screen.
            if (me == null) EmptyCard("No records.") else Card { PerformancePerson(me, performance!!, period.value.toString(), false, state, vm) }
        }
    }
}

// One person's period: the criteria, the monthly quality score, personal evaluations and 1:1
// feedback sessions; read-only unless the signed-in user may edit performance.
@Composable
private fun PerformancePerson(person: JsonObject, performance: JsonObject, periodKey: String, canEdit: Boolean, state: CsoUiState, vm: CsoViewModel) {
    // The evaluations map is keyed by criterion label. Quality rows are indexed by their label.
    val id = person.text("id").orEmpty()
    val evaluations = (person["evaluations"] as? JsonObject).orEmpty()
    val quality = person.rows("quality").associateBy { it.text("label").orEmpty() }
    // Kept across the reload that follows a save, so the other part's typed values stay.
    val values = remember(id, periodKey) { mutableStateMapOf<String, String>() }
    val notes = remember(id, periodKey) { mutableStateMapOf<String, String>() }
    // These drafts are keyed by id only, so an open form survives switching the month. The
    // criteria and quality values reset per month.
    val newSession = remember(id) { mutableStateOf<EvaluationSessionWriteRequest?>(null) }
    val feedback = remember(id) { mutableStateOf<Pair<String, String>?>(null) }
    val audio = remember(id) { mutableStateOf<ByteArray?>(null) }
    val saving = remember(id) { mutableStateOf(false) }
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Section("CRITERIA")
        // Criteria labels come from the period, not from the person, so everyone shows the same
        // criteria.
        performance.strings("criteria").forEach { label ->
            val saved = (evaluations[label] as? JsonPrimitive)?.content
            if (canEdit) Field(label, values[label] ?: saved.orEmpty()) { values[label] = it } else KeyValueRow(label, saved ?: csoText("NOT SET"))
        }
        // Quality values share the map under "q:"; the criteria save sends its own part alone.
        val criteria = values.filterKeys { !it.startsWith("q:") }
        // The button is enabled once any criterion has been typed. The typed values are not
        // cleared after saving.
        if (canEdit) Action("SAVE", enabled = criteria.isNotEmpty()) { vm.saveEvaluations(id, criteria, periodKey) }

        Section("STATIC MONTHLY QUALITY SCORE")
        val labels = performance.strings("qualityLabels")
        labels.forEach { label ->
            val saved = quality[label]
            if (canEdit) {
                // Quality values sit in the shared values map under "q:" plus the label. Notes
                // have their own map keyed by the plain label.
                Field(label, values["q:$label"] ?: saved?.text("value").orEmpty()) { values["q:$label"] = it }
                Field("Note", notes[label] ?: saved?.text("note").orEmpty()) { notes[label] = it }
            } else {
                // Worked example: value "8" with note "late" shows "8 · late". A blank note is
                // dropped, and with neither present the row shows NOT SET.
                KeyValueRow(label, listOfNotNull(saved?.text("value"), saved?.text("note")?.ifBlank { null }).joinToString(" · ").ifBlank { csoText("NOT SET") })
            }
        }
        // Saves every quality label at once, taking the typed value, else the saved one, else
        // empty, so untouched labels are sent unchanged.
        if (canEdit) Action("SAVE") {
            val items = labels.map { QualityWriteRequest(id, it, values["q:$it"] ?: quality[it]?.text("value").orEmpty(), notes[it] ?: quality[it]?.text("note").orEmpty()) }
            vm.saveQualityItems(id, items, periodKey) {}
        }

        Section("EVALUATION AUDIT")
        // Saved evaluation sessions are listed read-only. The evaluator is shown as its stored id.
        person.rows("evaluationSessions").forEach { session ->
            Card {
                KeyValueRow("INTERVIEW DATE", session.text("evaluationDate").orEmpty())
                KeyValueRow("RESPONSIBLE MANAGER", session.text("evaluatorId").orEmpty())
                KeyValueRow("Ownership", session.text("ownership").orEmpty())
                KeyValueRow("Communication", session.text("communication").orEmpty())
                KeyValueRow("Team player", session.text("teamPlayer").orEmpty())
            }
        }
        val draft = newSession.value
        // A new draft starts dated today in ISO form, with no evaluator and empty notes.
        if (canEdit && draft == null) Action("+ START PERSONAL EVALUATION") {
            newSession.value = EvaluationSessionWriteRequest(personId = id, evaluationDate = LocalDate.now().toString(), evaluatorId = "", ownership = "", communication = "", teamPlayer = "")
        }
        if (draft != null) {
            Section("NEW PERSONAL EVALUATION")
            // The date is free text and is sent as typed.
            Field("DATE · YYYY-MM-DD", draft.evaluationDate) { newSession.value = draft.copy(evaluationDate = it) }
            Text(csoText("RESPONSIBLE MANAGER"), fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip stores the evaluator's username in the draft and shows their display
                // name.
                performanceQualityTeamEvaluators.forEach { (username, name) ->
                    FilterChip(selected = draft.evaluatorId == username, onClick = { newSession.value = draft.copy(evaluatorId = username) }, label = { Text(name) })
                }
            }
            // The note fields are hidden, not cleared, while no evaluator is chosen, so text typed
            // earlier is kept.
            if (draft.evaluatorId.isBlank()) Note("The three note fields stay empty until a manager is selected and the form is started.") else {
                Note("Observed behavior · Specific example · Impact · Expected next step")
                Field("Ownership", draft.ownership, singleLine = false) { newSession.value = draft.copy(ownership = it) }
                Field("Communication", draft.communication, singleLine = false) { newSession.value = draft.copy(communication = it) }
                Field("Team player", draft.teamPlayer, singleLine = false) { newSession.value = draft.copy(teamPlayer = it) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Saving needs a chosen evaluator. The draft is dropped only when the view model
                // reports success.
                Action("SAVE EVALUATION", enabled = draft.evaluatorId.isNotBlank() && !state.loading) {
                    vm.saveEvaluationSession(draft) { ok -> if (ok) newSession.value = null }
                }
                TextButton(onClick = { newSession.value = null }) { Text(csoText("CANCEL NEW EVALUATION")) }
            }
        }

        Section("1:1 Feedback Session")
        // Feedback sessions for this person and month, each with an optional voice attachment.
        val sessions = person.rows("feedbackSessions")
        if (sessions.isEmpty()) Note("No feedback sessions yet.")
        sessions.forEach { session ->
            Card {
                Text(session.text("title").orEmpty(), fontWeight = FontWeight.Bold)
                KeyValueRow("Date", session.text("date").orEmpty())
                KeyValueRow("Transcript", session.text("transcript").orEmpty())
                KeyValueRow("PLAY VOICE ATTACHMENT", session.text("audio")?.ifBlank { null } ?: csoText("NOT SET"))
                // A session saved without its voice can take the recording later.
                if (canEdit && session.text("audio").isNullOrBlank()) VoiceRecordButton { bytes ->
                    val sessionId = session.text("id").orEmpty()
                    // The recording is named after the session id, with the .m4a extension and
                    // audio/mp4 type. A session without an id gives an empty name before the
                    // extension.
                    vm.uploadFeedbackAudio(id, sessionId, PendingUpload(sessionId, "$sessionId.m4a", "audio/mp4", bytes), periodKey)
                }
            }
        }
        val form = feedback.value
        // Opening the form starts with an empty title and an empty transcript.
        if (canEdit && form == null) Action("+ ADD FEEDBACK SESSION") { feedback.value = "" to "" }
        if (form != null) {
            // The title and transcript travel as one pair, and each keystroke replaces the whole
            // pair.
            Field("Title", form.first) { feedback.value = it to form.second }
            Field("Transcript", form.second, singleLine = false) { feedback.value = form.first to it }
            // A new recording replaces any earlier one held for this form.
            VoiceRecordButton { audio.value = it }
            // Only the size of the held recording is shown. It cannot be played back from here.
            audio.value?.let { KeyValueRow("PLAY VOICE ATTACHMENT", "${it.size} B") }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The saving flag blocks a second tap until the view model answers. A title is
                // required, while the transcript and audio are optional.
                Action(if (saving.value) "ADDING…" else "SAVE", enabled = form.first.isNotBlank() && !saving.value) {
                    saving.value = true
                    // Each save gets a new id from the current time in milliseconds. The held
                    // audio, which may be null, is sent with the session.
                    vm.saveFeedbackSession(id, "FB-${System.currentTimeMillis()}", form.first, form.second, periodKey, audio.value) { ok ->
                        saving.value = false
                        if (ok) { feedback.value = null; audio.value = null }
                    }
                }
                // Cancel drops both the form and any recording held for it.
                TextButton(onClick = { feedback.value = null; audio.value = null }) { Text(csoText("Cancel")) }
            }
        }
    }
}

// Records from the microphone into a cache file; stopping hands the file's bytes on.
@Composable
private fun VoiceRecordButton(onRecorded: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null recorder means a recording is in progress, and the button label follows it.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    // Each button instance uses this one fixed file in the cache directory.
    val output = remember { File(context.cacheDir, "feedback-voice.m4a") }
    fun startRecording() {
        // Deleting first means a read after stopping never returns an earlier take.
        output.delete()
        @Suppress("DEPRECATION")
        recorder.value = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()).apply {
            // MediaRecorder requires this order: audio source, output format, encoder, output
            // file, then prepare before start.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(output.path)
            prepare()
            start()
        }
    }
    // If permission is refused, no recording starts.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startRecording() }
    // Leaving the screen mid-recording drops the recording.
    DisposableEffect(Unit) {
        onDispose {
            // Any recorder still running is stopped and released. The partial file is deleted, so
            // nothing is delivered.
            recorder.value?.let { runCatching { it.stop() }; it.release() }
            output.delete()
        }
    }
    // The click handler uses this captured value, so it acts on the recorder that the current
    // label belongs to.
    val active = recorder.value
    Action(if (active == null) "RECORD VOICE" else "STOP RECORDING") {
        if (active == null) {
            // Recording starts at once when the permission is already granted. Otherwise the
            // permission request starts it after a grant.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
            else permission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            // Cleared first, so the label returns to RECORD VOICE and a new take can start.
            recorder.value = null
            // stop() throws when nothing was captured; the recorder is released either way.
            runCatching { active.stop() }
            active.release()
            // The file is read in a coroutine. A failed read or an empty file delivers nothing.
            scope.launch { runCatching { ReadRecordingBytes(output)(this) }.onSuccess { if (it.isNotEmpty()) onRecorded(it) } }
        }
    }
}

/**
 * Lists the month's saved evaluations and offers a form in which every topic must be answered
 * before saving.
 */
@Composable
fun OperationEvaluationScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val period = remember { mutableStateOf(YearMonth.now()) }
    LaunchedEffect(period.value) { vm.loadOperationEvaluations(period.value.toString()) }
    val data = modules["operation_evaluation"] as? JsonObject
    val people = data.rows("people")
    // Maps person id to name. An evaluation for a person not in the list shows an empty name.
    val names = people.associate { it.text("id").orEmpty() to it.text("name").orEmpty() }
    // A null value means the form is closed. Otherwise it holds the id of the manager being
    // assessed.
    val personId = remember { mutableStateOf<String?>(null) }
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    // Answers are kept per topic. Cancel leaves them in place, so reopening the form shows them
    // again.
    val answers = remember { mutableStateMapOf<OperationEvaluationTopic, String>() }
    ScreenList("OPERATION EVALUATION", "One complete saved evaluation per manager and month.", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PeriodSwitcher(period)
            Section("Evaluation history")
            val history = data.rows("evaluations")
            if (history.isEmpty()) EmptyCard("No records.")
            history.forEach { evaluation ->
                val fields = (evaluation["fields"] as? JsonObject).orEmpty()
                Card {
                    Text(names[evaluation.text("personId")].orEmpty(), fontWeight = FontWeight.Black)
                    KeyValueRow("REVIEW DATE", evaluation.text("evaluationDate").orEmpty())
                    // Topic answers are read from fields by enum name, and a missing answer shows
                    // as empty.
                    OperationEvaluationTopic.values().forEach { KeyValueRow(it.title, (fields[it.name] as? JsonPrimitive)?.content.orEmpty()) }
                    KeyValueRow("ENTERED BY", evaluation.text("enteredBy").orEmpty())
                    KeyValueRow("LAST UPDATED BY", evaluation.text("updatedBy").orEmpty())
                }
            }
            val selected = personId.value
            if (selected == null) {
                // Opening the form preselects the first manager in the list.
                if (people.isNotEmpty()) Action("+ ADD NEW EVALUATION") { personId.value = people.first().text("id") }
            } else {
                Section("CEO assessment")
                Text(csoText("MANAGER"), fontWeight = FontWeight.Bold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    people.forEach { p -> FilterChip(selected = selected == p.text("id"), onClick = { personId.value = p.text("id") }, label = { Text(p.text("name").orEmpty()) }) }
                }
                Field("REVIEW DATE", date.value) { date.value = it }
                OperationEvaluationTopic.values().forEach { topic ->
                    Note(topic.guidance)
                    Field(topic.title, answers[topic].orEmpty(), singleLine = false) { answers[topic] = it }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button stays disabled until every topic has a non-blank answer.
                    Action("SAVE EVALUATION", enabled = OperationEvaluationTopic.values().all { !answers[it].isNullOrBlank() } && !state.loading) {
                        // Each answer is stored under its topic's enum name, trimmed. That is the
                        // same key the history above reads.
                        val fields = JsonObject(OperationEvaluationTopic.values().associate { it.name to JsonPrimitive(answers[it].orEmpty().trim()) })
                        // The form closes and the answers clear right after the call, without
                        // waiting for the reply. The review date is kept.
                        vm.saveOperationEvaluation(selected, date.value.trim(), fields, period.value.toString())
                        personId.value = null
                        answers.clear()
                    }
                    TextButton(onClick = { personId.value = null }) { Text(csoText("Cancel")) }
                }
            }
        }
    }
}

/**
 * Fixed help text, with each sentence shown in its own card.
 */
@Composable
fun HelpScreen(state: CsoUiState, modifier: Modifier) {
    ScreenList("Help", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            listOf(
                "Sign in to your company workspace.",
                "Use an NFC credential enabled by your company.",
                "Hold your personal NFC chip near the phone.",
                "Attendance is stored safely on this phone. Connect to the internet now. It is not confirmed on the server or visible in Present Employees until synchronization finishes.",
                "Tickets remain available in Operations.",
            ).forEach { EmptyCard(it) }
        }
    }
}

/**
 * YearMonth handles year changes: stepping back from January gives December of the year before.
 */
@Composable
private fun PeriodSwitcher(period: MutableState<YearMonth>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { period.value = period.value.minusMonths(1) }) { Text(csoText("Previous month")) }
        Text(period.value.toString(), Modifier.padding(top = 12.dp), fontWeight = FontWeight.Black)
        TextButton(onClick = { period.value = period.value.plusMonths(1) }) { Text(csoText("Next month")) }
    }
}

/**
 * Uses a fixed white background whatever the theme, with the same padding and spacing on every
 * screen in this file.
 */
@Composable
private fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

/**
 * The label passes through csoText. Fields are single-line unless a caller asks for multiple
 * lines.
 */
@Composable
private fun Field(label: String, value: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(csoText(label)) }, singleLine = singleLine)
}

/**
 * Every button label in these screens is passed through csoText.
 */
@Composable
private fun Action(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = enabled) { Text(csoText(label)) }
}

@Composable
private fun Section(title: String) = Text(csoText(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)

@Composable
private fun Note(text: String, color: Color = Color.Gray) = Text(csoText(text), color = color)

/**
 * A null object, a missing key or a non-array value gives an empty list. Entries that are not
 * objects are dropped.
 */
private fun JsonObject?.rows(key: String): List<JsonObject> = (this?.get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
/**
 * Only primitive entries are kept, as their text content.
 */
private fun JsonObject.strings(key: String): List<String> = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
/**
 * True only for a primitive that reads as boolean true. A missing or other value counts as false.
 */
private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull == true
