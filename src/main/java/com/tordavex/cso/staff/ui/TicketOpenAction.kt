/*
 * Bundles a ticket with its handler as a no-argument callback that passes that ticket.
 */
package com.tordavex.cso.staff.ui

import kotlinx.serialization.json.JsonObject

internal class TicketOpenAction(
    private val onTicket: (JsonObject) -> Unit,
    private val ticket: JsonObject,
) : () -> Unit {
    override fun invoke() {
        onTicket(ticket)
    }
}
