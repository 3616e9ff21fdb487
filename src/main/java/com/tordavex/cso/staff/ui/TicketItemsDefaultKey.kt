package com.tordavex.cso.staff.ui

object TicketItemsDefaultKey : (Any?) -> Void? {

    /**
     * Returns null for every item, so no item-specific key is produced.
     */
    override fun invoke(p1: Any?): Void? = null
}
