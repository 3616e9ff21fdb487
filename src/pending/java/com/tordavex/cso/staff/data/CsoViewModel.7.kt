/*
 * Holds staff UI state in a single MutableStateFlow and runs each ticket and attachment action as
 * a coroutine in viewModelScope against the injected api, which defaults to CsoRepository. Ticket
 * create, reply and update calls first increment operationsRequestGeneration, then hand their
 * request to mutate or mutateTicket.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CsoViewModel(
    private val api: CsoApi = CsoRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(CsoUiState())
    /**
     * Increases by one at the start of every create, reply and update call, before its request is
     * sent.
     */
    private var operationsRequestGeneration: Long = 0L

    fun deleteTriChatAttachment(attachment: TriChatAttachment) = viewModelScope.launch {
        runCatching { api.deleteTriChatAttachment(attachment.downloadPath) }
            .onSuccess { refreshTriChat() }
            .onFailure { error -> _state.value = _state.value.copy(error = error.message ?: "Attachment delete failed") }
    }

    /**
     * Maps the "OPERATION_CHAT" module to the operation-chat path and every other id to the
     * trichat path.
     */
    private fun chatApiPrefix(moduleId: String): String =
        if (moduleId == "OPERATION_CHAT") "/api/operation-chat" else "/api/trichat"

    fun createTicket(
        title: String, details: String, assignee: String,
        recipientId: String? = null, groupId: String? = null, ticketType: String = "ticket", attachments: List<PendingUpload> = emptyList(),
        onSuccess: () -> Unit = {},
    ) = viewModelScope.launch {
        val user = _state.value.user ?: return@launch
        // Both the check and the set happen before any suspension, so a second call while one
        // create is pending returns without sending a duplicate ticket.
        if (_state.value.ticketCreateInFlight) return@launch
        _state.value = _state.value.copy(ticketCreateInFlight = true)
        operationsRequestGeneration += 1
        try {
            mutate("Ticket sent", onSuccess) {
                val id = api.createTicket(assignee, user, title, details, ticketType, recipientId, groupId)
                // Uploads run one after another using the new ticket id, and an exception stops
                // the remaining uploads.
                attachments.forEach { upload -> api.uploadTicketAttachment(id, upload.fileName, upload.mimeType, upload.bytes) }
            }
        } finally {
            // The in-flight flag is cleared whether the request succeeded, failed or was cancelled.
            _state.value = _state.value.copy(ticketCreateInFlight = false)
        }
    }

    fun replyToTicket(
        ticketId: String, body: String, attachments: List<PendingUpload> = emptyList(),
        completeTicket: Boolean = false, onSuccess: () -> Unit = {},
    ) = viewModelScope.launch {
        operationsRequestGeneration += 1
        mutateTicket(ticketId, "Reply sent", onSuccess) {
            val response = api.replyToTicket(ticketId, body, completeTicket)
            attachments.forEach { upload -> api.uploadTicketAttachment(ticketId, upload.fileName, upload.mimeType, upload.bytes) }
            // The reply response is the block's result, passed on to mutateTicket.
            response
        }
    }

    fun markTicketRead(ticketId: String) = viewModelScope.launch {
        // Any failure is discarded and leaves the state unchanged.
        runCatching { api.markTicketRead(ticketId) }
    }

    fun updateTicket(
        ticketId: String, status: String, assignee: String? = null,
        approval: String? = null, attachment: String? = null,
        notice: String = "Ticket updated",
    ) = viewModelScope.launch {
        operationsRequestGeneration += 1
        mutateTicket(ticketId, notice) { api.updateTicket(ticketId, status, assignee, approval, attachment) }
    }
}
