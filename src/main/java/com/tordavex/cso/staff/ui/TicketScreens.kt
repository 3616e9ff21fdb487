/*
 * Builds the staff ticket screens and the support form out of the server's loosely typed JSON
 * modules, reading fields through the text and array helpers at the end. OperationsScreen groups
 * tickets into lanes and, once an id is chosen, shows TicketThread in place of the lanes, where
 * managers change status, owner and CEO assessment and anyone can reply with attachments.
 * CommandScreen walks the SENT tickets oldest first and lets a manager take or reject each one.
 * Both screens share TicketCreateForm, ask the view model for fresh tickets when they appear, and
 * disable controls while that ticket's id is in the view model's in-flight set.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PendingUpload
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Tickets that still need work; DONE and REJECTED ones are history, ARCHIVED ones are not shown.
private val openTicketStatuses = listOf("SENT", "IN_PROGRESS")
/**
 * The lane order on screen; the thread's status chips use the same list without REJECTED, which
 * goes through the reason form instead.
 */
private val ticketLaneStatuses = openTicketStatuses + listOf("DONE", "REJECTED")

/**
 * Shows nothing until a user is signed in, since the MY TICKETS lane and the reply author both
 * depend on the user's name.
 */
@Composable
fun OperationsScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val user = state.user ?: return
    // Sorting compares createdAt as text, newest first; a ticket without createdAt counts as
    // smallest and ends up last.
    val tickets = modules.array("tickets").filter { it.text("status") != "ARCHIVED" }.sortedByDescending { it.text("createdAt") }
    // openId is saveable so an opened thread survives rotation, while the create form's open state
    // is not.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // The ticket list is only fetched while OPS is on screen.
    LaunchedEffect(Unit) { vm.refreshOperations() }
    // A notification tap names the ticket; it opens as soon as the list holds it.
    LaunchedEffect(state.pendingTicketId) {
        state.pendingTicketId?.let { openId = it; vm.consumePendingTicket() }
    }
    // The thread is found again on every recomposition, so if the ticket gets archived or drops
    // out of the list, the lanes come back even though openId still holds its id.
    val open = tickets.firstOrNull { it.text("id") == openId }
    if (open != null) {
        TicketThread(open, modules, state, vm, modifier) { openId = null }
        return
    }
    // Only open tickets assigned to the user go in MY TICKETS; the lane filter below leaves them
    // out, so each ticket appears once. Example: a SENT ticket of the user shows only under MY
    // TICKETS, while their DONE ticket stays in the DONE lane.
    val mine = tickets.filter { it.text("assignee").sameTicketPerson(user.name) && it.text("status") in openTicketStatuses }
    val queues = listOf(OperationsTicketQueue("MY\nTICKETS", mine)) +
        ticketLaneStatuses.map { status -> OperationsTicketQueue(status, tickets.filter { it !in mine && it.text("status") == status }) }
    ScreenList("Operations", "", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (creating) TicketCreateForm(modules, vm) { creating = false }
            else Button({ creating = true }, enabled = !state.ticketCreateInFlight) { Text(csoText("NEW TICKET"), fontWeight = FontWeight.Black) }
            // Empty lanes get no heading at all.
            queues.filter { it.tickets.isNotEmpty() }.forEach { queue ->
                Text(csoText(queue.title), fontWeight = FontWeight.Black)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Lazy row keys must be unique within one row; each key is built from the
                    // ticket's id, and an empty string stands in when the id is missing.
                    items(
                        queue.tickets.size,
                        TicketLaneItemKey({ (it as JsonObject).text("id").orEmpty() }, queue.tickets),
                        TicketLaneItemContentType(TicketLaneNullContentType, queue.tickets),
                    ) { index -> TicketLaneItem(queue.tickets) { openId = it.text("id") }(this, index) }
                }
            }
            // Shown only when no ticket survives the ARCHIVED filter, not when a single lane is
            // empty.
            if (tickets.isEmpty()) EmptyCard("No records.")
        }
    }
}

// One opened ticket: its facts, the conversation, the manager's actions and the reply box, in one
// scrolling list so every part stays reachable on small phones.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TicketThread(ticket: JsonObject, modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier, onBack: () -> Unit) {
    val language = LocalCsoLanguage.current
    val user = state.user ?: return
    val id = ticket.text("id").orEmpty()
    val status = ticket.text("status").orEmpty()
    val messages = ticket.array("messages")
    // While a change to this ticket is in flight, every control that changes it is disabled, which
    // stops a double submit.
    val busy = id in state.ticketMutationInFlightIds
    // Managing a ticket follows the OPS edit right; replying is open to everyone who sees it.
    val canManage = "OPS" in user.editNav
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the ticket id, so switching to another thread starts with an empty draft and a
    // closed reject form.
    var draft by remember(id) { mutableStateOf(TicketReplyDraft()) }
    var rejecting by remember(id) { mutableStateOf(false) }
    // Picked files are staged asynchronously and then merged into the draft by
    // stageReplyAttachments through the setter it is given.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { stageReplyAttachments(uris, context, { draft = it }, draft) }
    }
    // Runs again only when the id changes, not on every refresh of the same ticket.
    LaunchedEffect(id) { vm.markTicketRead(id) }
    // imePadding keeps the reply box above the keyboard; it sits last in the list.
    LazyColumn(modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column {
                TextButton(onBack) { Text(csoText("BACK"), fontWeight = FontWeight.Black) }
                Text(ticket.localizedTicketTitle(language), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                Text(ticket.localizedTicketBody(language), color = Color.Gray)
                KeyValueRow("Status", csoCopy(status, language))
                KeyValueRow("Owner", ticket.text("assignee").orEmpty())
                KeyValueRow("Due date", ticketDeadlineLabel(ticket))
                // A missing assessment is shown as NO.
                KeyValueRow("CEO assessment", csoCopy(ticket.text("ceoApproved") ?: "NO", language))
            }
        }
        if (canManage) item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(csoText("STATUS"), fontWeight = FontWeight.Black)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the chip that is already selected sends the same status again.
                    ticketLaneStatuses.filter { it != "REJECTED" }.forEach { next ->
                        FilterChip(next == status, { vm.updateTicket(id, next) }, { Text(csoText(next)) }, enabled = !busy)
                    }
                }
                Text(csoText("Owner"), fontWeight = FontWeight.Black)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    modules.array("people").mapNotNull { it.text("name") }.forEach { name ->
                        FilterChip(name == ticket.text("assignee"), { vm.updateTicket(id, status, assignee = name) }, { Text(name) }, enabled = !busy)
                    }
                }
                Text(csoText("CEO assessment"), fontWeight = FontWeight.Black)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf("YES", "NO").forEach { approval ->
                        FilterChip(approval == ticket.text("ceoApproved"), { vm.updateTicket(id, status, approval = approval) }, { Text(csoText(approval)) }, enabled = !busy)
                    }
                }
                // Rejecting needs a reason; once the ticket is REJECTED the button is no longer
                // shown.
                if (rejecting) RejectForm({ vm.rejectTicket(id, it); rejecting = false }) { rejecting = false }
                else if (status != "REJECTED") OutlinedButton({ rejecting = true }, enabled = !busy) { Text(csoText("REJECT"), fontWeight = FontWeight.Black) }
            }
        }
        // Messages have no keys, so items are tracked by position.
        items(messages.size, contentType = TicketItemsContentType(TicketItemsNullContentType, messages)) { index ->
            TicketConversationItem(messages, index, user.name, language) { OpenSecureAttachment(vm, it)() }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(draft.body, { draft = draft.copy(body = it) }, Modifier.fillMaxWidth(), label = { Text(csoText("Reply")) })
                OutlinedButton({ picker.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) { Text(csoText("📎 ATTACH IMAGE, SOUND OR FILE")) }
                if (draft.attachments.isNotEmpty()) Text("${draft.attachments.size} ${csoText("attachments selected")}", color = Color.Gray)
                // A reply needs text; attachments alone cannot be sent.
                val canSend = draft.body.isNotBlank() && !busy
                // The draft is cleared only on success, so a failed send keeps the typed text and
                // the files.
                Button({ vm.replyToTicket(id, draft.body, draft.attachments, onSuccess = { draft = TicketReplyDraft() }) }, Modifier.fillMaxWidth(), enabled = canSend) {
                    Text(csoText("REPLY"), fontWeight = FontWeight.Black)
                }
                // Completing goes with a closing reply, so the sender learns what was done.
                if (status in openTicketStatuses) OutlinedButton(
                    { vm.replyToTicket(id, draft.body, draft.attachments, completeTicket = true, onSuccess = { draft = TicketReplyDraft() }) },
                    Modifier.fillMaxWidth(), enabled = canSend,
                ) { Text(csoText("Done"), fontWeight = FontWeight.Black) }
            }
        }
    }
}

// The reason goes back to the sender as the manager's message.
@Composable
private fun RejectForm(onReject: (String) -> Unit, onCancel: () -> Unit) {
    // The reason is neither trimmed nor kept across rotation; CONFIRM only stays blocked while it
    // is blank.
    var reason by remember { mutableStateOf("") }
    Text(csoText("Manager response"), fontWeight = FontWeight.Black)
    OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Reason")) })
    Button({ onReject(reason) }, enabled = reason.isNotBlank()) { Text(csoText("CONFIRM"), fontWeight = FontWeight.Black) }
    TextButton(onCancel) { Text(csoText("Cancel")) }
}

/**
 * Triage moves one ticket at a time: current is always the oldest SENT ticket, so after one is
 * taken up or rejected and the modules show its new status, the next one moves into view.
 */
@Composable
fun CommandScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // Triage works on tickets nobody has taken up yet, oldest first.
    val untriaged = modules.array("tickets").filter { it.text("status") == "SENT" }.sortedBy { it.text("createdAt") }
    // Saveable, so rotating mid-triage does not drop back to the overview list.
    var triaging by rememberSaveable { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Holds the id of the ticket whose reject form is open; when that ticket leaves SENT, the id
    // no longer matches current and the form goes away.
    var rejecting by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { vm.refreshOperations() }
    ScreenList("COMMAND TRIAGE", "Ticket triage, sort them before Operations.", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (creating) TicketCreateForm(modules, vm) { creating = false }
            else Button({ creating = true }, enabled = !state.ticketCreateInFlight) { Text(csoText("NEW TICKET"), fontWeight = FontWeight.Black) }
            val current = untriaged.firstOrNull()
            when {
                // Reached after the last SENT ticket is handled during a triage run; without a run
                // the quieter message below is shown.
                current == null && triaging -> EmptyCard("TRIAGE COMPLETE")
                current == null -> { EmptyCard("No tickets in Command."); EmptyCard("Tickets remain available in Operations.") }
                !triaging -> {
                    untriaged.forEach { ticket -> TicketLaneItemContent(ticket) }
                    Button({ triaging = true }) { Text(csoText("START TRIAGE"), fontWeight = FontWeight.Black) }
                }
                else -> {
                    val id = current.text("id").orEmpty()
                    val busy = id in state.ticketMutationInFlightIds
                    TicketLaneItemContent(current)
                    Text(current.localizedTicketBody(LocalCsoLanguage.current))
                    // Taking a ticket only moves it to IN_PROGRESS; its owner stays as it was.
                    Button(TicketOpenAction({ vm.updateTicket(it.text("id").orEmpty(), "IN_PROGRESS") }, current), Modifier.fillMaxWidth(), enabled = !busy) {
                        Text(csoText("TOP PRIORITY · DO NOW"), fontWeight = FontWeight.Black)
                    }
                    if (rejecting == id) RejectForm({ vm.rejectTicket(id, it); rejecting = null }) { rejecting = null }
                    else OutlinedButton({ rejecting = id }, Modifier.fillMaxWidth(), enabled = !busy) { Text(csoText("REJECT"), fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}

// New ticket for one colleague, with optional files picked from the phone.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TicketCreateForm(modules: JsonObject, vm: CsoViewModel, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState so stageDialogAttachments can write staged files into it directly.
    val attachments: MutableState<List<PendingUpload>> = remember { mutableStateOf(emptyList()) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch { stageDialogAttachments(uris, context, attachments) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(csoText("NEW TICKET"), fontWeight = FontWeight.Black)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Title")) })
        OutlinedTextField(details, { details = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Issue description")) })
        Text(csoText("Owner"), fontWeight = FontWeight.Black)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            modules.array("people").mapNotNull { it.text("name") }.forEach { name ->
                FilterChip(name == assignee, { assignee = name }, { Text(name) })
            }
        }
        OutlinedButton({ picker.launch(arrayOf("*/*")) }) { Text(csoText("📎 ATTACH IMAGE, SOUND OR FILE")) }
        if (attachments.value.isNotEmpty()) Text("${attachments.value.size} ${csoText("attachments selected")}", color = Color.Gray)
        // The assertion rests on the enabled rule below, which needs an owner before the button
        // can be pressed; title and details are sent trimmed.
        Button(
            { vm.createTicket(title.trim(), details.trim(), assignee!!, attachments = attachments.value, onSuccess = onDone) },
            enabled = title.isNotBlank() && details.isNotBlank() && assignee != null,
        ) { Text(csoText("CONFIRM"), fontWeight = FontWeight.Black) }
        // Cancel and success both close the form, throwing away whatever was entered.
        TextButton(onDone) { Text(csoText("Cancel")) }
    }
}

/**
 * The first entry is the default; these raw texts are what gets submitted, and csoText is applied
 * only for display.
 */
private val supportCategories = listOf("Technical issue", "FUNCTIONALITY problem", "REQUEST - new feature", "REQUEST - What + When")

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SupportScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var category by rememberSaveable { mutableStateOf(supportCategories.first()) }
    var description by rememberSaveable { mutableStateOf("") }
    // Unlike the category and description, the staged file is not saveable and is lost on
    // rotation.
    val attachment: MutableState<List<PendingUpload>> = remember { mutableStateOf(emptyList()) }
    // One file per issue: a new pick replaces the earlier one.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { attachment.value = emptyList(); stageDialogAttachments(listOf(uri), context, attachment) }
    }
    ScreenList("SUPPORT", "Write problem to Jonas Berg", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(csoText("SUPPORT CATEGORY"), fontWeight = FontWeight.Black)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                supportCategories.forEach { FilterChip(it == category, { category = it }, { Text(csoText(it)) }) }
            }
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(csoText("Issue description")) }, minLines = 4)
            OutlinedButton({ picker.launch(arrayOf("*/*")) }, Modifier.fillMaxWidth()) {
                // Once a file is staged, the button shows its name instead of the attach prompt.
                Text(attachment.value.firstOrNull()?.fileName ?: csoText("📎 ATTACH IMAGE, SOUND OR FILE"))
            }
            Button(
                {
                    // Only the first staged file is sent; without one, the name, type and bytes
                    // all go as null.
                    val file = attachment.value.firstOrNull()
                    vm.submitSupport(category, description.trim(), file?.fileName, file?.mimeType, file?.bytes)
                },
                Modifier.fillMaxWidth(), enabled = description.isNotBlank() && !state.loading,
            ) { Text(csoText("SEND"), fontWeight = FontWeight.Black) }
            // The server hands back a WhatsApp link when it could not deliver the issue itself.
            state.supportWhatsappUrl?.let { url ->
                OutlinedButton({
                    // runCatching swallows the failure if no app can handle the link, so the tap
                    // just does nothing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }, Modifier.fillMaxWidth()) { Text(csoText("SEND ON WHATSAPP"), fontWeight = FontWeight.Black) }
            }
        }
    }
}

/**
 * A missing key or a value that is not an array gives an empty list, and elements that are not
 * objects are dropped.
 */
internal fun JsonObject.array(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

// Ticket people are stored by display name, matched loosely like the shell's own name checks.
internal fun String?.sameTicketPerson(userName: String): Boolean = sameUserName(this, userName)

// Server times are ISO instants; the staff work on Cairo time.
internal fun ticketDateTime(ticket: JsonObject): String = ticket.text("createdAt")
    ?.let { runCatching { ticketTimeFormat.format(Instant.parse(it)) }.getOrDefault(it) }.orEmpty()

/**
 * A missing deadline reads as Immediate; a stored deadline text also goes through csoText.
 */
@Composable
internal fun ticketDeadlineLabel(ticket: JsonObject): String = csoText(ticket.text("deadline") ?: "Immediate")

/**
 * Day, short English month, year and 24-hour time, always in English and in the Cairo zone
 * whatever the app language.
 */
private val ticketTimeFormat = DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm", Locale.ENGLISH).withZone(ZoneId.of("Africa/Cairo"))
