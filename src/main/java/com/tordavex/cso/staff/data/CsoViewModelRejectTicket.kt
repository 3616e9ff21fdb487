/*
 * Rejects a ticket by posting the trimmed response as a manager-kind message, patching the ticket,
 * then returning a fresh operations snapshot.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun CsoViewModel.rejectTicketRequest(ticketId: String, response: String): JsonObject {
            api.createTicketMessage(
                ticketId,
                TicketMessageWriteRequest(id = "M-${System.currentTimeMillis()}", body = response.trim(), kind = "manager"),
            )
            // This runs only after the message call returns, so a throw there leaves the ticket
            // status untouched.
            api.patchTicket(
                ticketId = ticketId,
                request = TicketPatchRequest(
                    status = "REJECTED",
                    ceoApproved = "NO",
                ),
            )
            return api.operationsSnapshot()
}
