package com.tordavex.cso.staff.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Holds a pending ticket id to open; blank ids are ignored. */
object TicketRouteBus {
    /**
     * StateFlow keeps only the latest id, so a later publish replaces an unconsumed one.
     */
    val ticketId = MutableStateFlow<String?>(null)

    fun publish(value: String?) {
        if (!value.isNullOrBlank()) ticketId.value = value
    }

    fun clear() {
        ticketId.value = null
    }
}
