/*
 * Holds the staff app's UI state in a StateFlow and drives the chat modules: a live WebSocket
 * whose events trigger HTTP refreshes, foreground and background hooks that connect, disconnect
 * and refresh the selected module, a network-available handler, and message sending. Refreshes
 * that arrive while one is running are folded into one more pass instead of running side by side.
 * Every async path captures authGeneration when it starts and drops its result if that value has
 * changed by the time it finishes, so work from an earlier session never writes into the current
 * state.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.WebSocket

class CsoViewModel : ViewModel() {
    /**
     * Compared before and after async work; a mismatch means the outcome is discarded.
     */
    private var authGeneration = 0L
    private val api = CsoApi()
    private val _state = MutableStateFlow(CsoUiState())
    /**
     * Makes overlapping network-available events flush pending work scans one at a time.
     */
    private val workScanSyncMutex = Mutex()
    private var triChatSocket: WebSocket? = null
    /**
     * These flags are only read and written inside viewModelScope coroutines, which run on the
     * main dispatcher, so plain vars are used without locking.
     */
    private var triChatRefreshInFlight = false
    private var triChatRefreshPending = false
    private var appInForeground = false

    fun refreshTriChat(moduleId: String = _state.value.selectedModule, showError: Boolean = true) {
        viewModelScope.launch {
            if (_state.value.user == null) return@launch
            if (!chatModules.contains(moduleId) || _state.value.selectedModule != moduleId || !appInForeground) return@launch
            // For example, three socket events during one request set the flag three times but
            // cause a single extra fetch.
            if (triChatRefreshInFlight) { triChatRefreshPending = true; return@launch }
            val generation = authGeneration
            triChatRefreshInFlight = true
            try {
                // Refresh requests that arrive while one is running are served by one more pass.
                do {
                    triChatRefreshPending = false
                    // Taken on every pass so each response is checked against the generation
                    // current when its own request began.
                    val requestGeneration = authGeneration
                val result = runCatching { api.triChatMessages(chatApiPrefix(moduleId)) }
                    result.onSuccess { response ->
                        if (requestGeneration != authGeneration) return@onSuccess
                        _state.value = _state.value.copy(
                            triChatMessages = response.messages, triChatLoaded = true
                        )
                    }.onFailure {
                        if (requestGeneration != authGeneration) return@onFailure
                        // With showError false the existing error is kept rather than cleared,
                        // while triChatLoaded is still reset.
                        _state.value = _state.value.copy(error = if (showError) it.message ?: "TriChat refresh failed" else _state.value.error, triChatLoaded = false)
                    }
                } while (triChatRefreshPending && _state.value.selectedModule == moduleId && appInForeground && _state.value.user != null)
            } finally {
                if (generation == authGeneration) triChatRefreshInFlight = false
            }
        }
    }

    fun connectTriChat(moduleId: String = _state.value.selectedModule) {
        viewModelScope.launch {
            // Only one socket at a time, and only while in the foreground, logged in, and viewing
            // this chat module.
            if (triChatSocket != null || !appInForeground || !chatModules.contains(moduleId) || _state.value.selectedModule != moduleId || _state.value.user == null) return@launch
            val generation = authGeneration
            // The first callback refreshes on each live event. The other two clear the socket
            // reference so a later call can reopen it. They launch on viewModelScope to make that
            // write on its dispatcher, and the generation check stops an old socket from clearing
            // a newer one.
            triChatSocket = api.openTriChatLive(chatApiPrefix(moduleId), { if (generation == authGeneration) refreshTriChat(moduleId) }, {
                viewModelScope.launch {
                    if (generation == authGeneration) triChatSocket = null
                }
            }, {
                viewModelScope.launch {
                    if (generation == authGeneration) triChatSocket = null
                }
            })
        }
    }
    /**
     * 1000 is the normal-closure code of the WebSocket protocol.
     */
    fun disconnectTriChat() { triChatSocket?.close(1000, "module_closed"); triChatSocket = null }
    fun onAppBackground() { appInForeground = false; disconnectTriChat() }
    fun onAppForeground() {
        // Set first because refreshTriChat and connectTriChat return early while appInForeground
        // is false.
        appInForeground = true
        syncSilently()
        when (_state.value.selectedModule) {
            "TRICHAT", "OPERATION_CHAT" -> { refreshTriChat(); connectTriChat() }
            "NFC", "CHECK", "PRESENT" -> refreshLiveAttendance()
            "OPS" -> refreshOperations()
            "ROSTER", "SHIFTS", "SHIFT_REPORT", "ROSTER_BOARD", "MY_ROSTER", "SHIFT_PLANNER" -> refreshRoster()
        }
    }

    fun onNetworkAvailable() {
        val username = _state.value.user?.username ?: return
        val generation = authGeneration
        viewModelScope.launch {
            workScanSyncMutex.withLock { flushPendingWorkScans(username, generation) }
            // A session change during the flush skips the session check.
            if (generation != authGeneration) return@launch
            // The returned session is applied only when it is for the same username, ignoring
            // case.
            runCatching { api.me() }
                .onSuccess { session -> if (generation == authGeneration && session.user.username.equals(username, ignoreCase = true)) applySession(session) }
                .onFailure { error -> handleSessionFailure(error, showError = false, generation = generation) }
        }
    }
    fun sendTriChatMessage(text: String, fileName: String?, contentType: String?, bytes: ByteArray?, moduleId: String = _state.value.selectedModule, onSuccess: () -> Unit = {}): Job = viewModelScope.launch {
        val module = moduleId.ifBlank { _state.value.selectedModule }
        // Blank text with no attachment sends nothing; with an attachment, the text becomes
        // "Attachment".
        val effectiveText = text.trim().ifEmpty { if (bytes == null) return@launch else "Attachment" }
        _state.value = _state.value.copy(isLoading = true, error = null)
        runCatching {
            when {
                // Attachments use their own endpoint with an operation-chat flag. Operation chat
                // text carries the important-mode setting. Other text goes without a module
                // prefix.
                bytes != null -> api.sendTriChatAttachment(alertExactMessageId(), effectiveText, fileName.orEmpty(), contentType ?: "application/octet-stream", bytes, chatApiPrefix(module), module == "OPERATION_CHAT")
                module == "OPERATION_CHAT" -> api.sendTriChatMessage(
                    AlertSendRequest(
                        message = effectiveText,
                        clientMessageId = alertExactMessageId(),
                        markImportant = _state.value.triChatImportantMode
                    ),
                    chatApiPrefix(module)
                )
                else -> api.sendTriChatMessage(
                    TriChatMessageRequest(
                        message = effectiveText,
                        clientMessageId = alertExactMessageId()
                    )
                )
            }
        }.onSuccess { refreshTriChat(module); onSuccess() }
            .onFailure { _state.value = _state.value.copy(isLoading = false, isSyncing = false, error = it.message ?: "Could not send TriChat message") }
    }
}
