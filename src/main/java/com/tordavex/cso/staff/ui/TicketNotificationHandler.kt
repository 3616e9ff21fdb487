/*
 * Opens the ticket named by a notification through the view model; a null id does nothing.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class TicketNotificationHandler(private val viewModel: CsoViewModel){
    suspend fun handle(ticketId: String?): Unit {
        if (ticketId != null) {
            viewModel.openTicketFromNotification(ticketId)
        }
    }
}
