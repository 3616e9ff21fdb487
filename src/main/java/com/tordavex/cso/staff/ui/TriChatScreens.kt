/*
 * Renders one team chat screen and its message bubbles on top of CsoViewModel. The screen reads
 * messages, the online flag and the sending flag from CsoUiState, and passes every action
 * (refresh, connect, send, delete, open attachment) back through the view model. Local state holds
 * the typed draft, an attachment staged from the system picker, the last error text and a voice
 * note recorded with MediaRecorder into the app cache. Recording asks for RECORD_AUDIO on first
 * use. Stopping it stops and releases the recorder, reads the file on the IO dispatcher and sends
 * it as an audio/mp4 message. Bubbles show the translation for the UI language and fall back to
 * the original text.
 */
package com.tordavex.cso.staff.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.TriChatMessage
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// One screen for both team chats; the channel is the module code, which also picks the server path.
@Composable
fun TriChatScreen(state: CsoUiState, vm: CsoViewModel, channel: String, title: String, modifier: Modifier = Modifier) {
    val language = state.language
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = state.triChatMessages
    val listState = rememberLazyListState()
    // draft, upload and problem are keyed on channel, so switching chats starts them empty. The
    // recorder states below are not keyed, so they survive a channel change.
    var draft by remember(channel) { mutableStateOf("") }
    var upload by remember(channel) { mutableStateOf<ChatUpload?>(null) }
    var problem by remember(channel) { mutableStateOf<String?>(null) }
    // Kept as three separate MutableState holders so VoiceRecorderDisposeEffect can read and clear
    // them when the screen leaves composition.
    val recording = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val output = remember { mutableStateOf<File?>(null) }

    // The socket lives only while the chat is on screen; the view model reconnects it on foreground.
    DisposableEffect(channel) {
        // Refresh is asked before connect, so the history request is already out when live
        // messages can arrive. The effect's dispose result comes from TriChatDisconnect(vm), and
        // it runs when channel changes or the screen leaves composition.
        vm.refreshTriChat(channel)
        vm.connectTriChat(channel)
        TriChatDisconnect(vm)
    }
    // Keyed on Unit, so it is set up once per screen. Its disposal runs only when the screen
    // leaves composition, not on a channel switch.
    DisposableEffect(Unit) { VoiceRecorderDisposeEffect(this, recording, recorder, output) }
    // Keyed on the message count only. Going from 5 to 6 messages scrolls to index 5, while an
    // edit that keeps the count does not scroll. The isNotEmpty guard prevents scrolling to index
    // -1.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }

    // A null uri means the picker was cancelled, and nothing changes. On success the read file
    // replaces any staged one and clears the error. On failure the exception message is shown and
    // the earlier staged upload stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { readChatUpload(context, uri) } }
                .onSuccess { upload = it; problem = null }
                .onFailure { problem = it.message }
        }
    }

    fun startRecording() {
        // A fixed name in the app cache: a voice note never outlives its send or the screen.
        val file = File(context.cacheDir, "trichat-voice.m4a")
        // Any exception from setup, prepare or start goes to onFailure. The three states are set
        // only after start returns, so the button switches to STOP only for a recorder that is
        // running.
        runCatching {
            MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }.onSuccess { recorder.value = it; output.value = file; recording.value = true; problem = null }
            .onFailure { problem = it.message }
    }

    fun stopAndSend() {
        // Does nothing unless both a recorder and an output file are set.
        val active = recorder.value ?: return
        val file = output.value ?: return
        // The states are cleared before the coroutine starts. A second tap therefore finds no
        // recorder and cannot stop the same one twice, and the button shows RECORD again at once.
        recording.value = false
        recorder.value = null
        output.value = null
        // On success the voice note is sent with empty text, the file name, the type "audio/mp4"
        // and the current channel.
        scope.launch {
            runCatching {
                // release runs even when stop throws, which MediaRecorder does when no valid audio
                // was captured, such as after an immediate stop. That exception reaches onFailure,
                // which deletes the file and shows the message.
                try { active.stop() } finally { active.release() }
                withContext(Dispatchers.IO) { ReadRecordingBytes(file)(this) }
            }.onSuccess { bytes -> vm.sendTriChatMessage("", file.name, "audio/mp4", bytes, channel) }
                .onFailure { file.delete(); problem = it.message }
        }
    }

    // Recording starts only if the permission was granted. A denial leaves all state unchanged and
    // shows no message.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) startRecording() }

    Column(modifier.fillMaxSize().imePadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(csoCopy(title, language), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
            Text(
                if (state.triChatOnline) csoText(language, "● ONLINE", "● В СЕТИ", "● متصل") else csoText(language, "○ OFFLINE", "○ НЕ В СЕТИ", "○ غير متصل"),
                color = if (state.triChatOnline) MaterialTheme.colorScheme.secondary else Color.Gray,
                fontWeight = FontWeight.Bold,
            )
        }
        // Item keys come from message ids, and Compose rejects duplicate keys in one LazyColumn,
        // so ids must be unique within triChatMessages.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (messages.isEmpty()) item { EmptyCard("No records.") }
            items(
                messages.size,
                key = TriChatItemKeys({ it.id }, messages),
                contentType = TriChatItemContentTypes(TriChatItemsNullContentType, messages),
            ) { index -> TriChatItemContent(index, messages, state, vm) }
        }
        problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        upload?.let { staged ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${staged.fileName}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton(onClick = { upload = null }) { Text(csoCopy("Cancel", language)) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text(csoText(language, "Message", "Сообщение", "رسالة")) })
            // Sending is allowed with non-blank text or a staged file, and not while a send is
            // running. The trailing lambda clears the draft and the staged upload when the view
            // model calls it. A blank draft is sent as typed when only a file is staged.
            Button(
                onClick = {
                    val staged = upload
                    vm.sendTriChatMessage(draft, staged?.fileName, staged?.contentType, staged?.bytes, channel) { draft = ""; upload = null }
                },
                enabled = !state.triChatSending && (draft.isNotBlank() || upload != null),
            ) { Text(csoText(language, "SEND", "ОТПРАВИТЬ", "إرسال")) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Attaching is disabled while a voice note is being recorded.
            OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !recording.value) { Text(csoCopy("📎 ATTACH IMAGE, SOUND OR FILE", language)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    when {
                        // The when order matters. A running recording is stopped and sent first,
                        // then recording starts directly if the permission is already held, and
                        // only otherwise is the permission dialog shown. The button is disabled
                        // while a send runs, so a recording cannot be stopped during that time.
                        recording.value -> stopAndSend()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                        else -> microphone.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                enabled = !state.triChatSending,
            ) {
                Text(if (recording.value) csoText(language, "■ STOP AND SEND VOICE", "■ ОСТАНОВИТЬ И ОТПРАВИТЬ", "■ إيقاف وإرسال الصوت") else csoText(language, "● RECORD VOICE", "● ЗАПИСАТЬ ГОЛОС", "● تسجيل صوت"))
            }
            // Only Operation chat text carries the important flag (see sendTriChatMessage).
            if (channel == "OPERATION_CHAT") {
                // The important flag is kept in CsoUiState, not in local state, so it is toggled
                // through the view model.
                FilterChip(
                    selected = state.triChatImportantMode,
                    onClick = { vm.setTriChatImportantMode(!state.triChatImportantMode) },
                    label = { Text(csoText(language, "IMPORTANT ALERT", "ВАЖНОЕ ОПОВЕЩЕНИЕ", "تنبيه مهم")) },
                )
            }
        }
    }
}

// The server fills one translation per UI language; until it has, the original text is shown.
@Composable
internal fun TriChatBubble(message: TriChatMessage, mine: Boolean, state: CsoUiState, viewModel: CsoViewModel) {
    val language = state.language
    // The language is upper-cased first, so "ru" and "RU" both pick Russian, and any other code
    // uses the English translation. A blank translation falls back to originalText. For example,
    // AR with an empty translatedAr shows the original.
    val text = when (language.uppercase()) {
        "RU" -> message.translatedRu
        "AR" -> message.translatedAr
        else -> message.translatedEn
    }.ifBlank { message.originalText }
    // Own messages are aligned to the end and tinted, and each bubble takes 85% of the row width.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Surface(
            Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(8.dp),
            color = if (mine) MaterialTheme.colorScheme.secondary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only HH:mm is shown, in the device zone, so messages from different days look
                // alike.
                Text("${message.senderName} · ${chatTime.format(Instant.ofEpochMilli(message.createdAtMs))}", color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Black)
                Text(text)
                // An unknown attachment kind gets the generic label. Every kind opens the same
                // way, through openSecureBinary with its download path, name and type.
                message.attachments.forEach { attachment ->
                    val label = when (attachment.kind) {
                        "pdf" -> "VIEW PDF ATTACHMENT"
                        "audio" -> "PLAY VOICE ATTACHMENT"
                        "image" -> "VIEW IMAGE ATTACHMENT"
                        else -> "OPEN PROTECTED ATTACHMENT"
                    }
                    Text(attachment.fileName, color = Color.Gray)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            onClick = { viewModel.openSecureBinary(attachment.downloadPath, attachment.fileName, attachment.contentType) },
                            Modifier.weight(1f),
                            shape = RoundedCornerShape(5.dp),
                        ) { Text(csoCopy(label, language), fontWeight = FontWeight.Black) }
                        // Delete is offered only on the user's own bubbles.
                        if (mine) TextButton(onClick = { viewModel.deleteTriChatAttachment(attachment) }) { Text(csoCopy("Delete", language)) }
                    }
                }
            }
        }
    }
}

/**
 * The formatter carries a zone so it can format an Instant directly. Without one, hour fields
 * cannot be read from an Instant and formatting throws.
 */
private val chatTime = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

/**
 * Plain readers that unwrap the recorder state holders for code given the MutableState objects
 * instead of their values.
 */
internal fun voiceRecorderIsRecording(state: MutableState<Boolean>): Boolean = state.value
internal fun voiceRecorderRecorder(state: MutableState<MediaRecorder?>): MediaRecorder? = state.value
internal fun voiceRecorderOutput(state: MutableState<File?>): File? = state.value
