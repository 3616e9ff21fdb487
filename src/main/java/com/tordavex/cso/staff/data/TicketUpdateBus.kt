package com.tordavex.cso.staff.data

import kotlinx.coroutines.flow.MutableSharedFlow

/** Signals that a ticket changed so listeners can refresh. */
object TicketUpdateBus {
    /**
     * One spare buffer slot lets tryEmit succeed without suspending; extra signals may be dropped.
     */
    val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun publish() {
        events.tryEmit(Unit)
    }
}
