/*
 * Compose screens for attendance: the user's own NFC or QR work scan, the staff now present, a
 * month of attendance with per-day edits, manager corrections and event timelines,
 * manager-assisted NFC check-in and a rotating dynamic QR code. The screens read JSON from module
 * snapshots or CsoUiState, send loads and writes through CsoViewModel, and redraw from whatever
 * state the view model publishes back. Small JsonObject helpers turn epoch-millisecond fields into
 * Cairo HH:mm text, and turn typed HH:mm back into millis for a given day. The work-scan path
 * first resolves what a scan means, then either sends it or holds a quick check-out or break
 * return as a pending confirmation that needs a second tap.
 */
package com.tordavex.cso.staff.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.tordavex.cso.staff.data.AttendanceTimelineEventWriteRequest
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.DeviceScanBus
import com.tordavex.cso.staff.data.ManagerAssistedCheckInRequest
import com.tordavex.cso.staff.data.companyAttendancePeople
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.data.requestedWorkScanAction
import com.tordavex.cso.staff.data.requiresImmediateWorkScanConfirmation
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Attendance days and clock times are Cairo time, as the view model's own attendance projection.
private val attendanceZone: ZoneId = ZoneId.of("Africa/Cairo")

/**
 * Reads the key as text and parses it as a long. A missing, non-numeric, zero or negative value
 * comes back null, so a timestamp stored as "0" reads as absent and the person counts as checked
 * out.
 */
private fun JsonObject.millis(key: String): Long? = text(key)?.toLongOrNull()?.takeIf { it > 0 }
/**
 * Returns the JSON objects in the array under key and skips entries that are not objects. A
 * missing key or a non-array value gives an empty list, so callers can loop without null checks.
 */
private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
/**
 * Formats epoch millis as HH:mm in Cairo time. When there is no time it shows an em dash, and a
 * new formatter is built on each call.
 */
private fun clock(ms: Long?): String = ms?.let { Instant.ofEpochMilli(it).atZone(attendanceZone).format(DateTimeFormatter.ofPattern("HH:mm")) } ?: "—"

// Null for text that is not HH:mm, so a half-typed time never reaches the server.
private fun millisAt(dateKey: String, time: String): Long? = runCatching {
    // LocalDate.parse expects an ISO yyyy-MM-dd key and LocalTime.parse expects ISO time. So
    // "09:05" parses, while "9:5", "09:" or the dash placeholder from clock throw and come back
    // null. The local date-time is resolved in Cairo before it is converted to epoch millis.
    LocalDate.parse(dateKey).atTime(LocalTime.parse(time.trim())).atZone(attendanceZone).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Maps the four server action codes to display keys. Any other code passes through unchanged, and
 * null becomes an empty string.
 */
private fun actionLabel(action: String?): String = when (action) {
    "check_in" -> "CHECK-IN"
    "break_start" -> "BREAK START"
    "break_end" -> "BREAK END"
    "check_out" -> "CHECK-OUT"
    else -> action.orEmpty()
}

/**
 * These one-line accessors read or set the work-check screen's state holders outside a composable
 * scope. Code that holds only the MutableState references can then drive the same state the screen
 * shows.
 */
internal fun workCheckPendingConfirmation(pending: MutableState<PendingAttendanceConfirmation?>) = pending.value
internal fun workCheckArmedAction(armedAction: MutableState<String?>) = armedAction.value
internal fun setWorkCheckLastSerial(lastSerial: MutableState<String>, serial: String) { lastSerial.value = serial }
internal fun setWorkCheckScanMessage(scanMessage: MutableState<String>, message: String) { scanMessage.value = message }
internal fun setWorkCheckArmedAction(armedAction: MutableState<String?>, action: String?) { armedAction.value = action }

// A check-out or return from break right after it started is held until the user confirms it, so
// a double tap doesn't end a shift that just began.
internal fun workCheckSubmitOrConfirm(
    isWorking: Boolean,
    isOnBreak: Boolean,
    openCheckInAtMs: Long?,
    openBreakStartAtMs: Long?,
    viewModel: CsoViewModel,
    pendingImmediateConfirmation: MutableState<PendingAttendanceConfirmation?>,
    scanMessage: MutableState<String>,
    requestedAction: String?,
    method: String,
    nfcSerial: String,
) {
    // When no action was armed or requested, the current state decides: on break the scan ends the
    // break, while working it checks out, and otherwise it checks in. For example, isWorking true
    // and isOnBreak false with nothing requested resolves to check_out.
    val resolvedAction = requestedAction ?: when {
        isOnBreak -> "break_end"
        isWorking -> "check_out"
        else -> "check_in"
    }
    // The check runs against the resolved action and the current wall clock, so it applies even
    // when the caller left the choice to the defaults.
    if (requiresImmediateWorkScanConfirmation(resolvedAction, openCheckInAtMs, openBreakStartAtMs, System.currentTimeMillis())) {
        // The pending entry keeps both the original request, which may be null, and the resolved
        // action. The confirm button later sends the resolved one.
        pendingImmediateConfirmation.value = PendingAttendanceConfirmation(requestedAction, resolvedAction, method, nfcSerial)
        // The same text becomes the heading of the confirmation card.
        setWorkCheckScanMessage(scanMessage, if (resolvedAction == "break_end") "RETURN READY" else "CHECK-OUT READY")
    } else {
        // On the direct path the requested action is sent as it is, possibly null, and the view
        // model receives no resolved action.
        viewModel.workScan(requestedAction, method, nfcSerial)
    }
}

// Only the heading takes the tap, so the fields a card opens keep their own input.
@Composable
private fun AttendanceCard(heading: String? = null, onClick: (() -> Unit)? = null, content: @Composable () -> Unit = {}) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // clickable is turned off when no onClick is given, so the headings of static cards do
            // not react to taps.
            heading?.let { Text(it, Modifier.fillMaxWidth().clickable(onClick != null) { onClick?.invoke() }, fontWeight = FontWeight.Black) }
            content()
        }
    }
}

@Composable
private fun Choice(options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    // Each option is a value and a label pair. A chip is selected when its value equals selected,
    // and a null selected highlights none. A tap passes the value on and leaves any toggling to
    // the caller.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(csoText(label)) })
        }
    }
}

@Composable
private fun InputField(label: String, value: MutableState<String>) {
    // The field writes straight into the caller's MutableState, so the caller reads the current
    // text from that same holder. Input stays on one line.
    OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(csoText(label)) }, singleLine = true)
}

// The signed-in user's own attendance entry, from live attendance or the session's module.
private fun myAttendance(state: CsoUiState, modules: JsonObject): JsonObject? {
    // Without a signed-in user there is no row to match.
    val user = state.user ?: return null
    // Live attendance, once refreshed, wins over the attendance snapshot in the session modules.
    // If neither exists the result is null.
    val attendance = state.liveAttendance ?: modules["attendance"] as? JsonObject ?: return null
    // A row matches when its id equals the user's personId, or the username when personId is null,
    // or when its own username field equals the user's. Both comparisons ignore case, and the
    // first match wins.
    return attendance.rows("people").firstOrNull { person ->
        person.text("id").equals(user.personId ?: user.username, ignoreCase = true) ||
            person.text("username").equals(user.username, ignoreCase = true)
    }
}

@Composable
fun WorkCheckScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    // The CHECK module runs this screen in QR mode. Any other module reads NFC tags from the
    // device scan bus.
    val qr = state.selectedModule == "CHECK"
    // Without a matching attendance row or a workHours object, hours is null. Every derived time
    // below is then null and the screen shows checked out.
    val hours = myAttendance(state, modules)?.get("workHours") as? JsonObject
    val openCheckInAtMs = hours?.millis("openCheckInAtMs")
    val openBreakStartAtMs = hours?.millis("openBreakStartAtMs")
    // Working and on break come only from whether the open timestamps are present and positive. A
    // break start without a check-in still counts as on break.
    val isWorking = openCheckInAtMs != null
    val isOnBreak = openBreakStartAtMs != null
    // These holders survive recomposition but not leaving the screen. pending is the confirmation
    // waiting for a tap, armedAction is the chip choice for the next scan, lastSerial is the last
    // code read and scanMessage is the confirmation text.
    val pending = remember { mutableStateOf<PendingAttendanceConfirmation?>(null) }
    val armedAction = remember { mutableStateOf<String?>(null) }
    val lastSerial = remember { mutableStateOf("") }
    val scanMessage = remember { mutableStateOf("") }
    // The latch is kept in state so the scan button can swap in a fresh one before each camera
    // launch.
    val latch = remember { mutableStateOf(QrOneShotLatch()) }
    // rememberUpdatedState lets the long-running NFC collection below reach the collector built in
    // the latest composition, with the current flags and timestamps, without restarting the
    // collection.
    val collector by rememberUpdatedState(
        WorkCheckScanCollector(state, isWorking, isOnBreak, pending, armedAction, lastSerial, scanMessage, openCheckInAtMs, openBreakStartAtMs, vm)
    )
    // Live attendance is refreshed whenever the selected module changes, so the status card
    // follows the server.
    LaunchedEffect(state.selectedModule) { vm.refreshLiveAttendance() }
    // In NFC mode each serial from the bus goes to the collector. The effect is keyed on Unit, so
    // it starts once when the screen enters composition and stops when the screen leaves.
    if (!qr) LaunchedEffect(Unit) { DeviceScanBus.nfcSerials.collect { collector.emit(it) } }
    // The camera result passes through the one-shot latch. A cancelled scan with null contents, or
    // a latch that returns null, ends the callback with no action.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val code = result.contents?.let { latch.value.accept(it) } ?: return@rememberLauncherForActivityResult
        // Scans are dropped while a work scan is still in flight or a confirmation is waiting, so
        // one QR read cannot queue a second action.
        if (state.workScanInFlight || pending.value != null) return@rememberLauncherForActivityResult
        // The scanned code is recorded as the last serial before the action is resolved.
        setWorkCheckLastSerial(lastSerial, code)
        // requestedWorkScanAction gets the working flags and the armed chip and returns the action
        // to request, which may be null. The method is recorded as qr, and the scanned text is
        // sent as the serial.
        workCheckSubmitOrConfirm(
            isWorking, isOnBreak, openCheckInAtMs, openBreakStartAtMs, vm, pending, scanMessage,
            requestedWorkScanAction(isWorking, isOnBreak, armedAction.value), "qr", code,
        )
        // An armed choice lasts for one QR scan. It is cleared whether the scan was sent or held
        // for confirmation.
        setWorkCheckArmedAction(armedAction, null)
    }

    // The prompt to hold the phone near a tag shows only in NFC mode.
    ScreenList(moduleDefinition(state.selectedModule).title, if (qr) "" else "HOLD PHONE NEAR APPROVED TAG", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AttendanceCard {
                // The status title comes from the derived flags, and a break takes priority over
                // working. With no hours data it falls back to checked out.
                Text(
                    csoCopy(hours?.let { if (isOnBreak) "On break" else if (isWorking) "Checked in" else "Checked out" } ?: "Checked out", language),
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black,
                )
                KeyValueRow(csoCopy("CHECK-IN", language), clock(openCheckInAtMs))
                if (isOnBreak) KeyValueRow(csoCopy("BREAK START", language), clock(openBreakStartAtMs))
                // todayMinutes is shown as the server sent it, or 0 when it is absent.
                KeyValueRow(csoCopy("WORK TIME", language), "${hours?.text("todayMinutes") ?: 0} min")
                // The result row appears only after the view model has recorded a work scan
                // action.
                state.lastWorkScanAction?.let { KeyValueRow(csoCopy("Attendance result", language), csoCopy(actionLabel(it), language)) }
            }
            val confirmation = pending.value
            // At most one control shows. A pending confirmation wins over everything, then the
            // on-break notice, then the arm chips while working. A checked-out user sees none of
            // them.
            when {
                confirmation != null -> AttendanceCard {
                    Text(csoCopy(scanMessage.value, language), fontWeight = FontWeight.Black)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // pending is cleared before the send, so the card disappears at once. The
                        // send goes out with confirmedImmediateAction set to true.
                        Button(onClick = {
                            pending.value = null
                            vm.workScan(confirmation.resolvedAction, confirmation.method, confirmation.serial, confirmedImmediateAction = true)
                        }) { Text(csoCopy("CONFIRM", language)) }
                        // Cancel only drops the pending scan, and nothing is sent.
                        TextButton(onClick = { pending.value = null }) { Text(csoCopy("Cancel", language)) }
                    }
                }
                isOnBreak -> Text(csoCopy("RETURN READY", language), fontWeight = FontWeight.Black)
                // Arming picks what the next scan does while working: a break, or the end of the shift.
                isWorking -> Choice(listOf("break_start" to "BREAK READY", "check_out" to "CHECK-OUT READY"), armedAction.value) {
                    // Tapping the armed chip again clears it, and tapping the other chip switches
                    // to it.
                    armedAction.value = it.takeIf { action -> action != armedAction.value }
                }
            }
            if (qr) {
                // A fresh latch is installed before each launch so the new scan can deliver its
                // result. The camera reads only QR codes and does not beep.
                Button(onClick = {
                    latch.value = QrOneShotLatch()
                    scanner.launch(
                        ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt(csoCopy("QR CODE Check IN/OUT", language)).setBeepEnabled(false)
                    )
                }, Modifier.fillMaxWidth(), enabled = !state.workScanInFlight && confirmation == null) {
                    // The button is disabled while a scan is in flight or a confirmation waits,
                    // the same guard the scanner callback applies.
                    Text(csoCopy("SCAN QR CODE", language))
                }
            } else if (lastSerial.value.isNotBlank()) {
                // In NFC mode the last serial read is shown once one has been recorded.
                KeyValueRow(csoCopy("NFC READ", language), lastSerial.value)
            }
            // This warning shows while the view model reports a positive count of attendance
            // records still waiting to sync.
            if (state.pendingAttendanceSyncCount > 0) Text(csoCopy("SAVED ON PHONE — INTERNET REQUIRED", language), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Black)
            state.attendanceSyncMessage?.let { EmptyCard(it) }
        }
    }
}

@Composable
fun PresentEmployeesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    // The refresh runs once when the screen opens and asks the view model to show errors.
    LaunchedEffect(Unit) { vm.refreshLiveAttendance(showError = true) }
    // Present means the workHours object has a positive open check-in. People who are on break
    // still count as present.
    val present = companyAttendancePeople(modules).filter { (it["workHours"] as? JsonObject)?.millis("openCheckInAtMs") != null }
    ScreenList("Present Employees", "Current Employees", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (present.isEmpty()) EmptyCard("No records.")
            present.forEach { person ->
                val hours = person["workHours"] as JsonObject
                AttendanceCard(person.text("name").orEmpty()) {
                    // Title and branch are joined with a dot, and whichever is missing is skipped.
                    Text(listOfNotNull(person.text("title"), person.text("branch")).joinToString(" · "), color = MaterialTheme.colorScheme.outline)
                    KeyValueRow(csoCopy("CHECK-IN", language), clock(hours.millis("openCheckInAtMs")))
                    // A break row appears only while a break is open.
                    hours.millis("openBreakStartAtMs")?.let { KeyValueRow(csoCopy("On break", language), clock(it)) }
                }
            }
        }
    }
}

@Composable
private fun MonthNavigator(month: MutableState<YearMonth>) {
    // YearMonth arithmetic rolls over years, so Previous from January shows December of the year
    // before. The label is the ISO yyyy-MM form, which the screens also use as the month key.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { month.value = month.value.minusMonths(1) }) { Text(csoText("Previous month")) }
        Text(month.value.toString(), Modifier.padding(top = 12.dp), fontWeight = FontWeight.Black)
        TextButton(onClick = { month.value = month.value.plusMonths(1) }) { Text(csoText("Next month")) }
    }
}

// The month's people, only once the loaded month is the one on screen.
private fun monthPeople(modules: JsonObject, monthKey: String): List<JsonObject> =
    (modules["attendanceMonth"] as? JsonObject)?.takeIf { it.text("monthKey") == monthKey }?.rows("people").orEmpty()

@Composable
fun AttendanceScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    // The month starts at the current Cairo month and is kept only while the screen stays in
    // composition.
    val month = remember { mutableStateOf(YearMonth.now(attendanceZone)) }
    val monthKey = month.value.toString()
    // Editing needs ATTENDANCE in the user's editNav. Without it the day list is read-only.
    val canEdit = state.user?.editNav?.contains("ATTENDANCE") == true
    val open = remember { mutableStateOf<String?>(null) }
    // Each change of month triggers a refresh for that month key. The Refresh button calls
    // loadAttendanceMonth instead.
    LaunchedEffect(monthKey) { vm.refreshAttendanceMonth(monthKey) }
    ScreenList("Attendance", "Planned shifts compared with real NFC / QR attendance", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MonthNavigator(month)
            TextButton(onClick = { vm.loadAttendanceMonth(monthKey) }) { Text(csoCopy("Refresh", language)) }
            // Until the module's loaded month matches the month on screen, this list is empty and
            // the no-data card shows.
            val people = monthPeople(modules, monthKey)
            if (people.isEmpty()) EmptyCard("No server data available.")
            people.forEach { person ->
                val id = person.text("id").orEmpty()
                // Tapping a heading opens that person's days, and tapping it again closes them, so
                // only one person is open at a time. Rows without an id all share the empty key
                // and open together.
                AttendanceCard(person.text("name").orEmpty(), { open.value = id.takeIf { it != open.value } }) {
                    if (open.value == id) {
                        // Each line shows the day number, the translated status, check-in to
                        // check-out, the work minutes (0 when absent) and any non-blank note after
                        // a dot.
                        person.rows("days").forEach { day ->
                            Text("${csoCopy("DAY", language)} ${day.text("day")} · ${csoCopy(day.text("status").orEmpty(), language)} · " +
                                "${clock(day.millis("checkInAtMs"))}–${clock(day.millis("checkOutAtMs"))} · ${day.text("workMinutes") ?: 0} min" +
                                day.text("note").orEmpty().let { if (it.isBlank()) "" else " · $it" })
                        }
                        // The editor appears under the open person's days only for users with edit
                        // rights.
                        if (canEdit) AttendanceDayEditor(id, month.value, state, vm)
                    }
                }
            }
        }
    }
}

@Composable
private fun AttendanceDayEditor(personId: String, month: YearMonth, state: CsoUiState, vm: CsoViewModel) {
    val today = LocalDate.now(attendanceZone)
    // The field values are remembered per person and month, so opening another person or changing
    // month resets them. The day defaults to today's day of month when the editor shows the
    // current month, and to 1 otherwise.
    val day = remember(personId, month) { mutableStateOf(if (YearMonth.from(today) == month) "${today.dayOfMonth}" else "1") }
    val status = remember(personId, month) { mutableStateOf("PRESENT") }
    val note = remember(personId, month) { mutableStateOf("") }
    InputField("DAY", day)
    // Each status value is also its own label.
    Choice(listOf("PRESENT", "LATE", "VERY LATE", "ABSENT").map { it to it }, status.value) { status.value = it }
    InputField("Note", note)
    // The day must be a whole number within the month's length. For a 30-day month that is 1 to
    // 30, so 31 or 0 leaves dayNumber null.
    val dayNumber = day.value.trim().toIntOrNull()?.takeIf { it in 1..month.lengthOfMonth() }
    // Save is enabled only when dayNumber parsed and nothing is loading, which is why the click
    // handler can assert it non-null. The note is trimmed before it is sent.
    Button(
        onClick = { vm.saveAttendanceDay(personId, month.toString(), dayNumber!!, status.value, note.value.trim()) },
        enabled = dayNumber != null && !state.loading,
    ) { Text(csoText("SAVE")) }
}

/**
 * Each pair is a source code sent to the server and its label key. CorrectionFooter offers these
 * as the authority behind a correction.
 */
private val correctionSources = listOf("employee_confirmed" to "Employee confirmed", "manager_witnessed" to "Manager witnessed", "technical_issue" to "Technical issue")

@Composable
fun AttendanceCorrectionsScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    // This screen keeps its own month, separate from AttendanceScreen's.
    val month = remember { mutableStateOf(YearMonth.now(attendanceZone)) }
    val monthKey = month.value.toString()
    // correcting holds the item whose check-out form is open. editing holds the person id and day
    // whose timeline editor is open.
    val correcting = remember { mutableStateOf<JsonObject?>(null) }
    val editing = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    // The correction list loads once when the screen opens, and the month data loads on every
    // change of month.
    LaunchedEffect(Unit) { vm.loadAttendanceCorrections() }
    LaunchedEffect(monthKey) { vm.loadAttendanceMonth(monthKey) }
    ScreenList("ATTENDANCE CORRECTIONS", "Add or edit CHECK-IN, BREAK START, BREAK END and CHECK-OUT after manager confirmation.", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each item is a record the server lists for correction, shown with its name, dateKey
            // and check-in time.
            val items = state.attendanceCorrections?.rows("items").orEmpty()
            if (items.isEmpty()) EmptyCard("No attendance records need correction.")
            items.forEach { item ->
                AttendanceCard("${item.text("name")} · ${item.text("dateKey")}", { correcting.value = item.takeIf { it != correcting.value } }) {
                    KeyValueRow(csoCopy("CHECK-IN", language), clock(item.millis("checkInAtMs")))
                    if (correcting.value == item) CheckOutCorrection(item, monthKey, state, vm)
                }
            }
            Text(csoCopy("Tap to review recorded arrival, break and departure.", language), fontWeight = FontWeight.Bold)
            // Below the navigator, only days of the shown month that have recorded events are
            // offered for timeline edits. They are read from state.modules and matched on
            // monthKey, as monthPeople does.
            MonthNavigator(month)
            (state.modules["attendanceMonth"] as? JsonObject)?.takeIf { it.text("monthKey") == monthKey }?.rows("people").orEmpty().forEach { person ->
                person.rows("days").filter { it.rows("events").isNotEmpty() }.forEach { day ->
                    val key = person.text("id").orEmpty() to day
                    // The key pairs the person id with the day object, so the toggle works per
                    // person and day.
                    AttendanceCard("${person.text("name")} · ${day.text("dateKey")}", { editing.value = key.takeIf { it != editing.value } }) {
                        if (editing.value == key) TimelineCorrection(key.first, day, monthKey, state, vm)
                    }
                }
            }
        }
    }
}

@Composable
private fun CorrectionFooter(state: CsoUiState, ready: Boolean, onDone: (reason: String, source: String) -> Unit) {
    // Reason and source live inside the footer, so they reset when its card closes and the footer
    // leaves composition.
    val reason = remember { mutableStateOf("") }
    val source = remember { mutableStateOf("manager_witnessed") }
    InputField("Reason", reason)
    Text(csoText("AUTHORITY OF TRUTH"), fontWeight = FontWeight.Bold)
    Choice(correctionSources, source.value) { source.value = it }
    // Done needs the caller's readiness, a non-blank reason and no load in progress. The reason is
    // trimmed before onDone.
    Button(onClick = { onDone(reason.value.trim(), source.value) }, enabled = ready && reason.value.isNotBlank() && !state.loading) {
        // The label switches to a saving text while the view model is loading.
        Text(csoText(if (state.loading) "SAVING..." else "Done"))
    }
}

@Composable
private fun CheckOutCorrection(item: JsonObject, monthKey: String, state: CsoUiState, vm: CsoViewModel) {
    val dateKey = item.text("dateKey").orEmpty()
    // The check-in field starts from the recorded time. When there was none it shows the dash,
    // which does not parse, so the user must type a time.
    val checkIn = remember { mutableStateOf(clock(item.millis("checkInAtMs"))) }
    val breakStart = remember { mutableStateOf("") }
    val breakEnd = remember { mutableStateOf("") }
    val checkOut = remember { mutableStateOf("") }
    Text(csoText("Attendance correction"), fontWeight = FontWeight.Bold)
    InputField("CHECK-IN (HH:mm)", checkIn)
    InputField("BREAK START (HH:mm)", breakStart)
    InputField("BREAK END (HH:mm)", breakEnd)
    InputField("Actual CHECK-OUT (HH:mm)", checkOut)
    // inMs and outMs are recomputed from the current text on every recomposition, so the button
    // follows the typing.
    val inMs = millisAt(dateKey, checkIn.value)
    val outMs = millisAt(dateKey, checkOut.value)
    // Both break times or neither.
    val breakMs = listOf(breakStart.value, breakEnd.value).filter { it.isNotBlank() }.map { millisAt(dateKey, it) }
    // Done needs a check-in and a check-out that both parse, and either no break or two break
    // times that both parse. For example, break start 12:00 with the end left blank gives one
    // entry and keeps Done disabled. With both filled, the entries are sent as start then end,
    // together with the item's eventId and the month key.
    CorrectionFooter(state, inMs != null && outMs != null && breakMs.size != 1 && null !in breakMs) { reason, source ->
        vm.createAttendanceCorrection(item.text("eventId").orEmpty(), inMs!!, breakMs.getOrNull(0), breakMs.getOrNull(1), outMs!!, reason, source, monthKey)
    }
}

@Composable
private fun TimelineCorrection(personId: String, day: JsonObject, monthKey: String, state: CsoUiState, vm: CsoViewModel) {
    val dateKey = day.text("dateKey").orEmpty()
    // Drafts are seeded once from the day's events, each with its event id, action and HH:mm time.
    // An event without a time shows the dash and blocks saving until a time is typed.
    val drafts = remember {
        mutableStateListOf(*day.rows("events").map { AttendanceTimelineDraft(it.text("id").orEmpty(), it.text("action").orEmpty(), clock(it.millis("occurredAtMs"))) }.toTypedArray())
    }
    drafts.forEachIndexed { index, draft ->
        Row {
            // An edit replaces the draft at its index with a copy, so the state list registers the
            // change. The field label is the action's display name.
            OutlinedTextField(draft.time, { drafts[index] = draft.copy(time = it) }, Modifier.weight(1f), label = { Text(csoText(actionLabel(draft.action))) }, singleLine = true)
            // Delete removes the draft, and its event is then left out of the saved timeline.
            TextButton(onClick = { drafts.removeAt(index) }) { Text(csoText("Delete")) }
        }
    }
    // Each button adds a blank draft with an empty id for one action. Its empty time blocks saving
    // until it is filled in.
    listOf("check_in" to "ADD / EDIT BREAK CHECK-IN", "break_start" to "ADD / EDIT BREAK START", "break_end" to "ADD / EDIT BREAK END", "check_out" to "ADD / EDIT BREAK CHECK-OUT").forEach { (action, label) ->
        TextButton(onClick = { drafts.add(AttendanceTimelineDraft("", action, "")) }) { Text(csoText(label)) }
    }
    // A draft becomes a write request only when its time parses on that day. An unparsable time
    // leaves a null in the list, which disables Done. The requests are sorted by time when they
    // are sent.
    val events = drafts.map { draft -> millisAt(dateKey, draft.time)?.let { AttendanceTimelineEventWriteRequest(draft.id, draft.action, it) } }
    // An empty list deletes the whole shift, which the server records in the same audit.
    CorrectionFooter(state, null !in events) { reason, source ->
        vm.saveAttendanceTimelineCorrection(personId, dateKey, events.filterNotNull().sortedBy { it.occurredAtMs }, reason, source, events.isEmpty(), monthKey)
    }
}

@Composable
fun ManagerCheckInScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    // personId is the employee picked for the assisted action, and action is either check_in or
    // check_out.
    val personId = remember { mutableStateOf<String?>(null) }
    val action = remember { mutableStateOf("check_in") }
    // One request id per person and action, so a second tap of the same chip is not saved twice.
    val requestId = remember(personId.value, action.value) { UUID.randomUUID().toString() }
    // The manager's own row is left out of the list.
    val people = modules.rows("people").filter { it.text("id") != state.user?.personId }
    val chosen = personId.value
    // The NFC listener runs only once someone is picked. It restarts whenever the person, the
    // action or the request id changes, so each request carries the current choice.
    if (chosen != null) LaunchedEffect(chosen, action.value, requestId) {
        // Each NFC login scan submits a request with the Cairo date of the scan moment, the
        // action, the time in millis, and the tag's serial and key. Repeated scans reuse the same
        // request id until the choice changes.
        DeviceScanBus.nfcLoginScans.collect { scan ->
            val now = System.currentTimeMillis()
            vm.managerAssistedCheckIn(
                ManagerAssistedCheckInRequest(requestId, chosen, Instant.ofEpochMilli(now).atZone(attendanceZone).toLocalDate().toString(), action.value, now, scan.tagSerial, scan.tagKey)
            )
        }
    }
    ScreenList("MANAGER CHECK-IN", "Hold your personal NFC chip near the phone.", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Choice(listOf("check_in" to "CHECK-IN", "check_out" to "CHECK-OUT"), action.value) { action.value = it }
            if (state.managerCheckInInFlight) Text(csoCopy("SAVING…", language), fontWeight = FontWeight.Bold)
            state.managerCheckInResult?.let { result ->
                AttendanceCard(csoCopy("Manager response", language)) {
                    KeyValueRow(csoCopy("Attendance result", language), csoCopy(actionLabel(result.text("action")), language))
                    // The response names the person by looking up its personId among the listed
                    // people, and stays blank when no one matches.
                    KeyValueRow(csoCopy("Name", language), people.firstOrNull { it.text("id") == result.text("personId") }?.text("name").orEmpty())
                }
            }
            people.forEach { person ->
                val id = person.text("id").orEmpty()
                // Tapping a card picks that person and marks the card with a tick. Tapping it
                // again keeps the person picked.
                AttendanceCard(person.text("name").orEmpty() + if (id == chosen) " ✓" else "", { personId.value = id }) {
                    Text(listOfNotNull(person.text("title"), person.text("branch")).joinToString(" · "), color = MaterialTheme.colorScheme.outline)
                }
            }
        }
    }
}

/**
 * Returns a window only when expiresAtMs is present and positive. A missing validFromMs becomes 0.
 */
private fun JsonObject.workQrMetadata(): CsoWorkQrMetadata? =
    millis("expiresAtMs")?.let { CsoWorkQrMetadata(millis("validFromMs") ?: 0L, it) }

/**
 * Encodes the code as a QR bit matrix of size by size. Set modules are painted dark and the rest
 * light.
 */
private fun qrImage(code: String, dark: Int, light: Int, size: Int = 480): ImageBitmap {
    val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
    // Pixels are filled row by row: index i maps to column i % size and row i / size. With size
    // 480, index 481 is column 1, row 1.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) dark else light }
    // The ARGB_8888 bitmap is wrapped for Compose.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}

@Composable
fun DynamicQrScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val language = state.language
    val qr = state.dynamicQr
    // window stays null until the server's QR object has an expiry, which also keeps the loading
    // card on screen.
    val window = qr?.workQrMetadata()
    // A stored code still in its window is shown at once; a new one is fetched when it runs out.
    LaunchedEffect(window) {
        // With no window the load runs at once. Otherwise it waits until expiry, clamped to 0 for
        // a code that has already expired, so an expiry 45000 ms away waits 45 s. The new window
        // from the load restarts the effect and schedules the next refresh.
        window?.let { delay((it.expiresAtMs - System.currentTimeMillis()).coerceAtLeast(0)) }
        vm.loadDynamicQr()
    }
    // The colors come from the current theme, so the code contrasts with the card surface.
    val dark = MaterialTheme.colorScheme.onSurface.toArgb()
    val light = MaterialTheme.colorScheme.surface.toArgb()
    val code = qr?.text("code")
    // The bitmap is rebuilt only when the code text changes.
    val image = remember(code) { code?.let { qrImage(it, dark, light) } }
    ScreenList("DYNAMIC QR CODE", "Refreshes automatically", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A load error shows above the code and does not hide a code that is still valid.
            state.dynamicQrError?.let { EmptyCard(it) }
            if (image == null || window == null) {
                EmptyCard("Loading secure QR code…")
            } else {
                AttendanceCard {
                    Image(image, csoCopy("DYNAMIC QR CODE", language), Modifier.size(280.dp))
                    KeyValueRow(csoCopy("Valid from", language), clock(window.validFromMs))
                    KeyValueRow(csoCopy("Valid until", language), clock(window.expiresAtMs))
                }
            }
        }
    }
}
