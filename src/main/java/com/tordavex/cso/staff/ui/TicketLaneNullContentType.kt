/*
 * Content-type function that returns null for every item.
 */
package com.tordavex.cso.staff.ui

object TicketLaneNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
