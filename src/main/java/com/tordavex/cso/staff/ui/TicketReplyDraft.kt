package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.PendingUpload

/**
 * Both fields default to empty, so a fresh draft has no body or attachments.
 */
private data class TicketReplyDraft(val body: String = "", val attachments: List<PendingUpload> = emptyList())
