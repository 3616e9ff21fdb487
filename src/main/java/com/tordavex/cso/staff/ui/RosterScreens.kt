/*
 * Renders the shift department's Compose screens from one server JSON object of modules: a day,
 * week and month planner, a daily board with attendance and overtime, a personal roster list, a
 * per-person report, shift definitions, and monthly fines with their DSC rules. Roster rows are
 * keyed strings built and matched by RosterKey, and rosterDay turns one person's rows for one date
 * into an AndroidRosterDay that both the cells and the dialogs read. The planner and the board
 * each keep a RosterDraft; dialogs write into it, its pending rows are laid over the server rows
 * before rosterDay runs, and RosterSaveBar sends the batch through the view model. Each screen
 * asks the view model for fresh data in a LaunchedEffect keyed on the selected module, and the
 * fines screens key theirs on the month.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.RosterWriteRequest
import com.tordavex.cso.staff.data.ShiftWriteRequest
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoRed
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Shifts department: the planner (ROSTER, SHIFT_PLANNER), the daily roster board, my roster, the
// shift definitions, the shift report, and the fines months with their DSC rules.

// Roster rows that are no shift: a day off, sick leave, and the overtime hours of a work day.
private const val OFF = "OFF"
private const val SICK = "SICK"
/**
 * These ids are passed where a shift id goes in RosterKey.itemId, so a person's day can hold real
 * shifts, off, sick and overtime side by side under separate keys.
 */
private const val OVERTIME = "OVERTIME"
/**
 * Today's date for the planner, the board and the fines month is taken in this zone rather than
 * the device's, so the default day does not change with the phone's time zone.
 */
private val cairo: ZoneId = ZoneId.of("Africa/Cairo")

/**
 * A missing key or a value that is not an array gives an empty list, and entries that are not
 * objects are dropped, so every screen treats absent data as no rows.
 */
private fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

// A cleared assignment is saved with a blank value and stays on the server, so only rows with a
// value count.
private fun JsonObject.assigned(): Boolean = text("value").orEmpty().let { it.isNotBlank() && it != "0" }

// "08:00–16:00" is 480 minutes; a shift past midnight wraps, and a time that is no range counts 0.
internal fun shiftDurationMinutes(time: String): Int {
    // Each H:MM or HH:MM in the text becomes minutes since midnight; unlike clockMinutes, the
    // hours are not range-checked here.
    val ends = Regex("""(\d{1,2}):(\d{2})""").findAll(time).map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }.toList()
    // Adding 1440 before the modulo wraps past midnight: 22:00–06:00 is (360 − 1320 + 1440) % 1440
    // = 480. Equal ends give 0, and so do one or three times.
    return if (ends.size == 2) (ends[1] - ends[0] + 1440) % 1440 else 0
}

/**
 * Only a whole 24-hour time parses after trimming: "7:05" gives 425, while "24:00", "7:5" and
 * "07:00x" give null.
 */
private fun clockMinutes(text: String): Int? = Regex("""([01]?\d|2[0-3]):([0-5]\d)""").matchEntire(text.trim())
    ?.destructured?.let { (h, m) -> h.toInt() * 60 + m.toInt() }

/**
 * Both parts are padded to two digits, so 425 becomes "07:05".
 */
private fun clockText(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * 480 gives "8h", 500 gives "8h 20m", and 0 gives "0h".
 */
private fun hoursText(minutes: Int) = if (minutes % 60 == 0) "${minutes / 60}h" else "${minutes / 60}h ${minutes % 60}m"

// Archived shifts are kept for old rows but are not offered for new ones.
private fun shiftOptions(shifts: List<JsonElement>): List<AndroidShiftOption> = shifts.mapNotNull { it as? JsonObject }
    .filter { it.text("status") != "archived" }
    .mapNotNull { shift ->
        val name = shift.text("name").orEmpty()
        // A shift without an id is dropped. The fourth value is the name's first letter
        // upper-cased, which is empty for a blank name, and the shift's note is passed as
        // requiredArrival.
        shift.text("id")?.let { AndroidShiftOption(it, name, shift.text("time").orEmpty(), name.take(1).uppercase(), requiredArrival = shift.text("note").orEmpty()) }
    }

/**
 * Rows are kept only when they carry a value and RosterKey matches them to this person and day;
 * each slot is then looked up by its full item id among those rows.
 */
internal fun rosterDay(dayRoster: List<JsonElement>, member: JsonObject, day: LocalDate, shifts: List<JsonElement>): AndroidRosterDay {
    val personId = member.text("id").orEmpty()
    val rows = dayRoster.mapNotNull { it as? JsonObject }.filter { it.assigned() && RosterKey.matchesDay(it.text("id").orEmpty(), personId, day) }
    fun row(shiftId: String) = rows.firstOrNull { RosterKey.matchesItem(it.text("id").orEmpty(), personId, day, shiftId) }
    // Shifts follow the order of the active shift list, not the row order, so an assigned but
    // archived shift does not appear. Overtime that is not a whole number reads as 0.
    return AndroidRosterDay(
        shifts = shiftOptions(shifts).filter { row(it.id) != null },
        dayOff = row(OFF) != null,
        sickLeave = row(SICK) != null,
        overworkHours = row(OVERTIME)?.text("value")?.toIntOrNull() ?: 0,
    )
}

/**
 * The first attendance row whose personId matches and whose date equals the ISO date string wins.
 * No such row gives null, and the cell then shows no mark; a missing or non-numeric lateMinutes
 * reads as 0.
 */
internal fun rosterAttendanceMark(attendance: List<JsonElement>, personId: String, day: LocalDate): RosterAttendanceMark? =
    attendance.mapNotNull { it as? JsonObject }.firstOrNull { it.text("personId") == personId && it.text("date") == day.toString() }?.let {
        RosterAttendanceMark(it.text("status").orEmpty(), it.text("label").orEmpty(), it.text("note").orEmpty(), it.text("lateMinutes")?.toIntOrNull() ?: 0)
    }

/**
 * RosterScreen watches this state and draws the shift dialog for the member whose id it holds.
 */
internal fun openShiftPicker(member: JsonObject, personId: MutableState<String?>) {
    personId.value = member.text("id")
}

// Overtime belongs to a work day, so a day without shifts opens no editor.
internal fun openOvertimeEditor(roster: AndroidRosterDay, member: JsonObject, personId: MutableState<String?>) {
    if (roster.isWork) personId.value = member.text("id")
}

// Roster edits wait here until SAVE, so a week can be planned and sent in one batch; the screens
// show the server's rows with these laid over them.
private class RosterDraft {
    /**
     * Keyed by roster item id, so a second edit to the same person, day and slot replaces the
     * first. A cleared slot stays here as a blank value until it is saved.
     */
    val pending = mutableStateMapOf<String, RosterWriteRequest>()
    /**
     * True while a batch is in flight; RosterSaveBar keeps showing and disables SAVE for as long
     * as it is set.
     */
    var saving by mutableStateOf(false)

    /**
     * Merges by id: server rows keep their order, a pending edit replaces its server row in place,
     * and pending ids that are new to the server go at the end.
     */
    fun rows(modules: JsonObject): List<JsonObject> {
        val byId = LinkedHashMap<String, JsonObject>()
        // Server rows without an id are dropped from the merged list.
        modules.rows("roster").forEach { row -> row.text("id")?.let { byId[it] = row } }
        // Overlaid rows carry only id and value, which is all that rosterDay and the board's date
        // filter read. A blank value makes the row unassigned, so a cleared server assignment
        // disappears from view before SAVE.
        pending.values.forEach { byId[it.id] = JsonObject(mapOf("id" to JsonPrimitive(it.id), "value" to JsonPrimitive(it.value))) }
        return byId.values.toList()
    }

    /**
     * A member without an id is ignored. The value is a shift's time text, OFF, SICK, an hour
     * count, or blank to clear, and it is sent together with the view and the member's name.
     */
    fun set(member: JsonObject, day: LocalDate, shiftId: String, value: String, view: String) {
        val id = RosterKey.itemId(member.text("id") ?: return, day, shiftId)
        pending[id] = RosterWriteRequest(id, view, member.text("name").orEmpty(), value)
    }

    /**
     * Blanks every slot that the given roster shows. Callers build that roster from the merged
     * rows, so slots it leaves out, such as archived shifts, keep their values.
     */
    fun clear(member: JsonObject, day: LocalDate, roster: AndroidRosterDay, view: String) {
        roster.shifts.forEach { set(member, day, it.id, "", view) }
        if (roster.dayOff) set(member, day, OFF, "", view)
        if (roster.sickLeave) set(member, day, SICK, "", view)
        if (roster.overworkHours > 0) set(member, day, OVERTIME, "", view)
    }
}

@Composable
private fun RosterSaveBar(draft: RosterDraft, vm: CsoViewModel) {
    // Hidden while nothing is waiting and no save is running.
    if (draft.pending.isEmpty() && !draft.saving) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(csoText(if (draft.saving) "Saving shift plan…" else "Unsaved changes — press SAVE once when the board is ready."), color = Color.Gray)
        // pending is copied to a plain map first because it can keep changing while the request
        // runs; the callback then removes only ids whose entry is still the request that was sent.
        Button(enabled = !draft.saving, onClick = {
            draft.saving = true
            val sent = draft.pending.toMap()
            vm.saveRosterItems(sent.values.toList()) { saved ->
                draft.saving = false
                // A failed save leaves the edits pending for another try; edits made meanwhile stay too.
                if (saved) sent.forEach { (id, item) -> if (draft.pending[id] == item) draft.pending.remove(id) }
            }
        }) { Text(csoText("SAVE")) }
    }
}

/**
 * Every chip toggles one slot in the draft: an assigned shift is set blank and an unassigned one
 * gets its time text. Several shifts, off and sick may all be on at once. The roster passed in is
 * rebuilt from the merged rows, so a tap shows at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShiftPickerDialog(member: JsonObject, day: LocalDate, roster: AndroidRosterDay, options: List<AndroidShiftOption>, draft: RosterDraft, view: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${member.text("name").orEmpty()} · $day") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                options.forEach { option ->
                    val on = roster.shifts.any { it.id == option.id }
                    FilterChip(on, { draft.set(member, day, option.id, if (on) "" else option.time, view) }, { Text("${option.name} · ${option.time}") })
                }
                // Off and sick store their own id as the value, so the row reads "OFF" or "SICK".
                FilterChip(roster.dayOff, { draft.set(member, day, OFF, if (roster.dayOff) "" else OFF, view) }, { Text(csoText("Off")) })
                FilterChip(roster.sickLeave, { draft.set(member, day, SICK, if (roster.sickLeave) "" else SICK, view) }, { Text(csoText("Sick")) })
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(csoText("Done")) } },
    )
}

// Whole overtime hours, picked rather than typed; 0 clears them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OvertimeDialog(member: JsonObject, day: LocalDate, roster: AndroidRosterDay, draft: RosterDraft, onDismiss: () -> Unit) {
    // Only the daily board opens this private dialog, so the view is fixed to "board". Choices run
    // from 0 to 6 whole hours, and the chip equal to the current hours shows as on, which is 0 on
    // a day without overtime.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${member.text("name").orEmpty()} · $day") },
        text = {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0..6).forEach { hours ->
                    FilterChip(roster.overworkHours == hours, { draft.set(member, day, OVERTIME, if (hours == 0) "" else "$hours", "board") }, { Text("+${hours}h") })
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(csoText("Done")) } },
    )
}

@Composable
private fun PeriodRow(label: String, onStep: (Long) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton({ onStep(-1) }) { Text("‹", fontWeight = FontWeight.Black) }
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        TextButton({ onStep(1) }) { Text("›", fontWeight = FontWeight.Black) }
    }
}

/**
 * Cell text for the week and month grids: each shift's short code, then the translated Off and
 * Sick, joined with spaces.
 */
private fun AndroidRosterDay.codes(language: String): String = (shifts.map { it.code } +
    listOfNotNull(csoCopy("Off", language).takeIf { dayOff }, csoCopy("Sick", language).takeIf { sickLeave })).joinToString(" ")

/**
 * Planner with day, week and month views over the same draft. Taps open the shift picker for a
 * person and date or clear that date, and everything waits in the draft until SAVE.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShiftPlannerScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, canEdit: Boolean, modifier: Modifier) {
    // Fetches the roster when this module is selected; edits reach the server only through the
    // save bar below.
    LaunchedEffect(state.selectedModule) { vm.refreshRoster() }
    val language = state.language
    val draft = remember { RosterDraft() }
    // Holds "day", "week" or "month". The same string also goes into each request that the picker
    // writes.
    var view by rememberSaveable { mutableStateOf("day") }
    var anchor by remember { mutableStateOf(LocalDate.now(cairo)) }
    // Person id and date of the open picker; null keeps the dialog closed.
    var picked by remember { mutableStateOf<Pair<String, LocalDate>?>(null) }
    val people = modules.rows("people")
    // Person shown in month view. Null, or an id no longer in the list, falls back to the first
    // person.
    var monthPersonId by remember { mutableStateOf<String?>(null) }
    val shifts = modules.rows("shifts")
    // Rebuilt on every recomposition from the server rows plus pending edits, so every cell and
    // dialog sees unsaved changes.
    val rows = draft.rows(modules)
    fun dayOf(member: JsonObject, day: LocalDate) = rosterDay(rows, member, day, shifts)
    // pick and clear return actions of a date, so the week and month handlers can pass in the
    // tapped day.
    fun pick(member: JsonObject): (LocalDate) -> Unit = { day -> picked = member.text("id").orEmpty() to day }
    // The day's roster is read from the merged rows when the tap arrives, then each slot it shows
    // is blanked.
    fun clear(member: JsonObject): (LocalDate) -> Unit = { day -> draft.clear(member, day, dayOf(member, day), view) }
    ScreenList(moduleDefinition(state.selectedModule).title, "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("DAY", "WEEK", "MONTH").forEach { mode ->
                    FilterChip(view == mode.lowercase(), { view = mode.lowercase() }, { Text(csoCopy(mode, language)) })
                }
            }
            // The label names the unit of the current view: the date, the week label from
            // RosterKey, or the year and month.
            val label = when (view) { "day" -> anchor.toString(); "week" -> RosterKey.weekLabel(anchor); else -> YearMonth.from(anchor).toString() }
            // Steps by the unit of the current view. Switching views keeps the anchor, so month
            // view shows the month that contains the last day viewed.
            PeriodRow(label) { step -> anchor = when (view) { "day" -> anchor.plusDays(step); "week" -> anchor.plusWeeks(step); else -> anchor.plusMonths(step) } }
            when (view) {
                "day" -> people.forEach { member ->
                    val roster = dayOf(member, anchor)
                    // The key list restarts the pointer handler when edit rights, member, date or
                    // that day's roster change, so its clear and pick actions use the current
                    // values.
                    Row(
                        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(6.dp))
                            .pointerInput(listOf(canEdit, member, anchor, roster), ShiftPlannerDayTapHandler(canEdit, { clear(member)(anchor) }, { pick(member)(anchor) }))
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(member.text("name").orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // Day view lists full shift names instead of one-letter codes. With
                        // nothing set, the hint depends on edit rights.
                        val shown = (roster.shifts.map { it.name } + listOfNotNull(csoCopy("Off", language).takeIf { roster.dayOff }, csoCopy("Sick", language).takeIf { roster.sickLeave }))
                        Text(shown.joinToString(", ").ifBlank { csoCopy(if (canEdit) "Tap to add" else "—", language) }, color = if (shown.isEmpty()) Color.Gray else Color.Black)
                    }
                }
                "week" -> {
                    // Monday of the anchor's week: ISO weekdays run from 1 for Monday to 7 for
                    // Sunday, so a Thursday (4) steps back 3 days.
                    val monday = anchor.minusDays(anchor.dayOfWeek.value - 1L)
                    people.forEach { member ->
                        Text(member.text("name").orEmpty(), fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            (0L..6L).map(monday::plusDays).forEach { day ->
                                val roster = dayOf(member, day)
                                // Days with any shift are tinted; days that are only off or sick
                                // stay white.
                                Box(
                                    Modifier.weight(1f).height(44.dp).background(if (roster.isWork) Color(0xFFCDEBFA) else Color.White, RoundedCornerShape(5.dp))
                                        .pointerInput(listOf(canEdit, member, day, roster), ShiftPlannerWeekTapHandler(canEdit, clear(member), day, pick(member))),
                                ) {
                                    Column(Modifier.padding(3.dp)) {
                                        Text("${day.dayOfMonth}", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                                        Text(roster.codes(language), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {
                    val member = people.firstOrNull { it.text("id") == monthPersonId } ?: people.firstOrNull()
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        people.forEach { person -> FilterChip(person == member, { monthPersonId = person.text("id") }, { Text(person.text("name").orEmpty()) }) }
                    }
                    if (member != null) {
                        val first = YearMonth.from(anchor).atDay(1)
                        // Blank cells pad the first week so that day 1 falls under its weekday: a
                        // month that starts on a Wednesday (3) gets two nulls before it.
                        val cells = List(first.dayOfWeek.value - 1) { null } + (0L until first.lengthOfMonth()).map(first::plusDays)
                        // The grid is split into rows of seven, and the last row is topped up with
                        // nulls so each cell keeps one seventh of the width.
                        cells.chunked(7).forEach { week ->
                            Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                                (week + List(7 - week.size) { null }).forEach { day ->
                                    val roster = day?.let { dayOf(member, it) }
                                    // Padding cells get no pointer input and no text.
                                    Box(
                                        Modifier.weight(1f).height(40.dp).background(if (roster?.isWork == true) Color(0xFFCDEBFA) else Color.White, RoundedCornerShape(5.dp))
                                            .then(if (day == null) Modifier else Modifier.pointerInput(listOf(canEdit, member, day, roster), ShiftPlannerMonthTapHandler(canEdit, clear(member), day, pick(member)))),
                                    ) {
                                        if (day != null && roster != null) Column(Modifier.padding(3.dp)) {
                                            Text("${day.dayOfMonth}", style = MaterialTheme.typography.labelSmall, color = Color.Gray)
                                            Text(roster.codes(language), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, maxLines = 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The save bar sits below the grid and shows only while edits are pending or a save is
            // running.
            RosterSaveBar(draft, vm)
            TextButton({ vm.refreshRoster() }) { Text(csoCopy("REFRESH", language), color = csoActionBlue) }
        }
    }
    // The dialog closes by itself if the picked person is no longer in the list, because the
    // lookup then finds no member.
    picked?.let { (personId, day) ->
        people.firstOrNull { it.text("id") == personId }?.let { member ->
            ShiftPickerDialog(member, day, dayOf(member, day), shiftOptions(shifts), draft, view) { picked = null }
        }
    }
}

@Composable
internal fun RosterItemLeadContent(member: JsonObject) {
    // Name and title are capped at two lines and one line so that every row's leading cell keeps
    // its height.
    Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.Center) {
        Text(member.text("name").orEmpty(), fontWeight = FontWeight.Bold, maxLines = 2)
        Text(member.text("title").orEmpty(), color = Color.Gray, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

// A day with shifts is a work day even when off or sick is also set.
@Composable
internal fun RosterDayContent(roster: AndroidRosterDay, state: CsoUiState) {
    Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            when {
                // Planned time takes precedence, then sick, then off, so a day that is both sick
                // and off shows Sick.
                roster.isWork -> hoursText(roster.plannedMinutes)
                roster.sickLeave -> csoCopy("Sick", state.language)
                roster.dayOff -> csoCopy("Off", state.language)
                else -> "—"
            },
            fontWeight = FontWeight.Black,
        )
        // Overtime is shown beside any of those states whenever the hours are above zero.
        if (roster.overworkHours > 0) Text("+${roster.overworkHours}h", color = csoActionBlue, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
internal fun DailyRosterShiftCell(
    roster: AndroidRosterDay,
    attendance: RosterAttendanceMark?,
    language: String,
    editable: Boolean,
    modifier: Modifier,
    onShiftPick: () -> Unit,
    onOvertime: () -> Unit,
) {
    // When editable, the whole cell opens the shift picker; otherwise it does not react to taps.
    Surface(modifier.clickable(enabled = editable, onClick = onShiftPick), shape = RoundedCornerShape(5.dp), color = Color.White) {
        Column(Modifier.padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(roster.shifts.joinToString(", ") { "${it.name} ${it.time}" }.ifBlank { csoCopy(if (editable) "Tap to add" else "—", language) }, fontWeight = FontWeight.Bold, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            attendance?.let { mark ->
                val late = if (mark.lateMinutes > 0) " +${mark.lateMinutes}m" else ""
                // Late arrivals show their minutes and turn red. The status is passed through
                // csoCopy, and the label is shown as sent.
                Text("${csoCopy(mark.status, language)} ${mark.label}$late", color = if (mark.lateMinutes > 0) csoRed else Color.Gray, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
            // The overtime link appears only on an editable work day, the same condition
            // openOvertimeEditor checks.
            if (editable && roster.isWork) Text(csoCopy("+ OVERTIME", language), Modifier.clickable(onClick = onOvertime), color = csoActionBlue, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun RosterScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, canEdit: Boolean, modifier: Modifier) {
    LaunchedEffect(state.selectedModule) { vm.refreshRoster() }
    val draft = remember { RosterDraft() }
    // The board shows one date at a time, starting from today in Cairo.
    var day by remember { mutableStateOf(LocalDate.now(cairo)) }
    // Each state holds the id of the person whose dialog is open; null keeps that dialog closed.
    val shiftPickerPersonId = remember { mutableStateOf<String?>(null) }
    val overtimePersonId = remember { mutableStateOf<String?>(null) }
    val people = modules.rows("people")
    val shifts = modules.rows("shifts")
    // Keeps the merged rows whose id contains "-", the ISO date and "-"; rosterDay narrows them
    // further to one person and date.
    val dayRoster = draft.rows(modules).filter { "-$day-" in it.text("id").orEmpty() }
    // Attendance lives under roster_board and is narrowed to rows whose date equals the shown
    // date.
    val attendance = (modules["roster_board"] as? JsonObject)?.rows("attendance").orEmpty().filter { it.text("date") == day.toString() }
    val content = RosterItemContent(people, dayRoster, day, shifts, attendance, state, canEdit, shiftPickerPersonId, overtimePersonId)
    LazyColumn(modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(csoCopy(moduleDefinition("ROSTER_BOARD").title, state.language), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            PeriodRow(day.toString()) { day = day.plusDays(it) }
            // Above the rows, so SAVE stays in reach however long the board is.
            RosterSaveBar(draft, vm)
        }
        // With nobody in the list, a single empty card replaces the rows.
        if (people.isEmpty()) item { EmptyCard("No records.") }
        // One lazy item per person, built by the content function made above.
        items(people.size) { content(this, it) }
    }
    fun member(id: String?) = people.firstOrNull { it.text("id") == id }
    member(shiftPickerPersonId.value)?.let { member ->
        ShiftPickerDialog(member, day, rosterDay(dayRoster, member, day, shifts), shiftOptions(shifts), draft, "board") { shiftPickerPersonId.value = null }
    }
    member(overtimePersonId.value)?.let { member ->
        OvertimeDialog(member, day, rosterDay(dayRoster, member, day, shifts), draft) { overtimePersonId.value = null }
    }
}

@Composable
fun MyRosterScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    LaunchedEffect(state.selectedModule) { vm.refreshRoster() }
    // Rows are shown in the order the server sends them, one line per row.
    val rows = modules.rows("my_roster")
    ScreenList(moduleDefinition("MY_ROSTER").title, "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (rows.isEmpty()) EmptyCard("No records.")
            rows.forEach { row ->
                val shown = when (row.text("shiftId")) {
                    OFF -> csoCopy("Off", state.language)
                    SICK -> csoCopy("Sick", state.language)
                    // The overtime hours are shown exactly as the value arrives, with no parsing.
                    OVERTIME -> "${csoCopy("Overtime", state.language)} +${row.text("value")}h"
                    else -> "${row.text("shift").orEmpty()} · ${row.text("time").orEmpty()}"
                }
                KeyValueRow(row.text("date").orEmpty(), shown)
            }
        }
    }
}

@Composable
fun ShiftReportScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    LaunchedEffect(state.selectedModule) { vm.refreshRoster() }
    val rows = modules.rows("shift_report")
    ScreenList("SHIFT REPORT", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (rows.isEmpty()) EmptyCard("No records.")
            rows.forEach { row ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
                    Column(Modifier.padding(14.dp)) {
                        // A row without a name falls back to its id.
                        Text(row.text("name") ?: row.text("id").orEmpty(), fontWeight = FontWeight.SemiBold)
                        KeyValueRow("Shifts", row.text("shifts").orEmpty())
                        // Planned minutes are turned into hour text; a missing or non-numeric
                        // value shows "0h".
                        KeyValueRow("Planned", hoursText(row.text("plannedMinutes")?.toIntOrNull() ?: 0))
                        KeyValueRow("Off", row.text("offDays").orEmpty())
                        KeyValueRow("Sick", row.text("sickDays").orEmpty())
                        KeyValueRow("Overtime", "${row.text("overtimeHours").orEmpty()}h")
                    }
                }
            }
        }
    }
}

// The required arrival travels in the shift's note, as "HH:mm".
private fun shiftEditorRow(shift: JsonObject): ShiftEditorRow {
    // Each time-like piece of the text is parsed. A piece out of range, such as "25:00", is
    // dropped, which moves the next time into its place.
    val ends = Regex("""\d{1,2}:\d{2}""").findAll(shift.text("time").orEmpty()).mapNotNull { clockMinutes(it.value) }.toList()
    // A missing start reads as 0 and a missing end as the start. A note that is not a clean time
    // gives the start as arrival: "08:00–16:00" with note "07:45" gives 465, 480 and 960.
    val start = ends.getOrElse(0) { 0 }
    return ShiftEditorRow(shift.text("id").orEmpty(), shift.text("name").orEmpty(), clockMinutes(shift.text("note").orEmpty()) ?: start, start, ends.getOrElse(1) { start })
}

@Composable
private fun ShiftEditor(row: ShiftEditorRow?, vm: CsoViewModel) {
    val language = LocalCsoLanguage.current
    // remember(row) resets all four fields whenever a different row object arrives, so server data
    // replaces what was typed.
    var name by remember(row) { mutableStateOf(row?.name.orEmpty()) }
    var arrival by remember(row) { mutableStateOf(row?.let { clockText(it.arrival) }.orEmpty()) }
    var start by remember(row) { mutableStateOf(row?.let { clockText(it.workStart) }.orEmpty()) }
    var end by remember(row) { mutableStateOf(row?.let { clockText(it.workEnd) }.orEmpty()) }
    // Null disables SAVE. It stays null until the trimmed name is non-empty and all three fields
    // parse as 24-hour times.
    val edited = name.trim().takeIf { it.isNotEmpty() }?.let { n ->
        val times = listOf(arrival, start, end).map(::clockMinutes)
        if (times.any { it == null }) null else ShiftEditorRow(row?.id.orEmpty(), n, times[0]!!, times[1]!!, times[2]!!)
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(csoCopy(if (row == null) "NEW SHIFT" else "SHIFT", language), fontWeight = FontWeight.Black)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(csoCopy("Name", language)) }, singleLine = true)
            OutlinedTextField(arrival, { arrival = it }, Modifier.fillMaxWidth(), label = { Text(csoCopy("Required arrival", language)) }, singleLine = true)
            OutlinedTextField(start, { start = it }, Modifier.fillMaxWidth(), label = { Text(csoCopy("Start (HH:mm)", language)) }, singleLine = true)
            OutlinedTextField(end, { end = it }, Modifier.fillMaxWidth(), label = { Text(csoCopy("End (HH:mm)", language)) }, singleLine = true)
            Button(enabled = edited != null, onClick = {
                edited?.let { vm.saveShift(ShiftWriteRequest(it.id, it.name, "${clockText(it.workStart)}–${clockText(it.workEnd)}", "true", "active", clockText(it.arrival))) }
            }) { Text(csoCopy("SAVE", language)) }
        }
    }
}

// Shift definitions change only with "SHIFTS" in editNav; others see the list.
@Composable
fun ShiftsScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    LaunchedEffect(state.selectedModule) { vm.refreshShifts() }
    // Edit rights depend only on the signed-in user's editNav list; a missing user means
    // read-only.
    val canEdit = state.user?.editNav?.contains("SHIFTS") == true
    val rows = modules.rows("shifts").map(::shiftEditorRow)
    ScreenList("Shifts Setup", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Editors always get a blank form, so the empty card shows only to those who cannot
            // edit.
            if (rows.isEmpty() && !canEdit) EmptyCard("No records.")
            rows.forEach { row ->
                if (canEdit) ShiftEditor(row, vm) else KeyValueRow(row.name, "${clockText(row.workStart)}–${clockText(row.workEnd)}")
            }
            // Keyed on the count so the blank form starts empty again once a new shift has arrived.
            if (canEdit) key(rows.size) { ShiftEditor(null, vm) }
        }
    }
}

/**
 * "10.50" becomes "10.5" and "1E+1" becomes "10". Text that is not a number passes through
 * unchanged, and null gives an empty string.
 */
private fun dscText(value: String?): String = value?.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value.orEmpty()

@Composable
internal fun FinePersonCard(person: JsonObject, language: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A person without a name falls back to the personId.
            Text(person.text("name") ?: person.text("personId").orEmpty(), fontWeight = FontWeight.SemiBold)
            KeyValueRow(csoCopy("Monthly DSC", language), dscText(person.text("totalDsc")))
            // Each fine lists its date, reason and amount, using the same number trimming as the
            // total.
            person.rows("fines").forEach { fine ->
                KeyValueRow(fine.text("date").orEmpty(), "${fine.text("reason").orEmpty()} · ${dscText(fine.text("dsc"))} DSC")
            }
        }
    }
}

/**
 * A key "late15" with value "50" reads "15 minutes late = 50 DSC" before translation. Keys the
 * code does not know are shown as "key: value".
 */
private fun dscRuleText(key: String, value: String, language: String): String = when {
    key == "absenceTerminationMinutes" -> csoCopy("Absence over $value minutes = immediate termination", language)
    key.startsWith("late") -> csoCopy("${key.removePrefix("late")} minutes late = $value DSC", language)
    else -> "$key: $value"
}

// The rules come with every fines month; with edit rights each value becomes a field, labelled
// with the rule as saved.
@Composable
private fun DscRulesCard(rules: JsonObject?, canEdit: Boolean, vm: CsoViewModel) {
    val language = LocalCsoLanguage.current
    // The drafts start again whenever a new rules object arrives. A value that is not a primitive
    // starts as empty text.
    val drafts = remember(rules) { mutableStateMapOf<String, String>().apply { rules?.forEach { (k, v) -> put(k, dscText((v as? JsonPrimitive)?.content)) } } }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(csoCopy("Daily Salary Cuts (DSC)", language), fontWeight = FontWeight.Black)
            Text(csoCopy("Fixed DSC rules", language), color = Color.Gray)
            rules?.forEach { (key, value) ->
                val rule = dscRuleText(key, dscText((value as? JsonPrimitive)?.content), language)
                if (canEdit) {
                    OutlinedTextField(drafts[key].orEmpty(), { drafts[key] = it }, Modifier.fillMaxWidth(), label = { Text(rule) }, singleLine = true)
                } else {
                    Text(rule, fontWeight = FontWeight.Bold)
                }
            }
            if (canEdit && rules != null) {
                // SAVE stays disabled while any field is blank, not a number, or negative. Valid
                // fields are sent as numbers under the same keys, all in one call.
                val values = drafts.mapValues { it.value.trim().toBigDecimalOrNull()?.takeIf { v -> v >= BigDecimal.ZERO } }
                Button(enabled = values.values.none { it == null }, onClick = { vm.saveDscRules(JsonObject(values.mapValues { JsonPrimitive(it.value) })) }) {
                    Text(csoCopy("SAVE", language))
                }
            }
            Text(csoCopy("The manager confirms the HR action; attendance history is never deleted automatically.", language), color = Color.Gray)
        }
    }
}

// One month of fines at a time; "fines" holds every fined person, "my_fines" the signed-in one.
@Composable
private fun FinesMonthScreen(title: String, key: String, modules: JsonObject, state: CsoUiState, vm: CsoViewModel, canEditRules: Boolean, modifier: Modifier) {
    // The month is an ISO year-month string and survives recreation. It starts at the current
    // month in Cairo.
    var month by rememberSaveable { mutableStateOf(YearMonth.now(cairo).toString()) }
    // Runs again on every month change, so stepping a month asks the server for that month.
    LaunchedEffect(month) { vm.loadFinesMonth(month) }
    // Rows of another month stay in modules until the new month arrives, so they are not shown.
    val people = (modules[key] as? JsonObject)?.takeIf { it.text("monthKey") == month }?.rows("people")
    LazyColumn(modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(csoCopy(title, state.language), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ month = YearMonth.parse(month).minusMonths(1).toString() }) { Text(csoCopy("Previous month", state.language)) }
                Text(month, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton({ month = YearMonth.parse(month).plusMonths(1).toString() }) { Text(csoCopy("Next month", state.language)) }
            }
        }
        when {
            // Null means the data has not loaded yet or still belongs to another month.
            people == null -> item { EmptyCard("No server data available.") }
            people.isEmpty() -> item { EmptyCard("No records.") }
            else -> FinePersonContent(people, state).let { content -> items(people.size) { content(this, it) } }
        }
        // The rules card shows whatever the people list holds, including while the month is still
        // loading.
        item { DscRulesCard(modules["dscRules"] as? JsonObject, canEditRules, vm) }
    }
}

/**
 * Rules become editable only when the user's editNav contains "FINES".
 */
@Composable
fun FinesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) =
    FinesMonthScreen("FINES", "fines", modules, state, vm, state.user?.editNav?.contains("FINES") == true, modifier)

/**
 * The personal view never allows the rules to be edited.
 */
@Composable
fun MyFinesScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) =
    FinesMonthScreen("My Fines", "my_fines", modules, state, vm, false, modifier)
