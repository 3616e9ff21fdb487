/*
 * A function object that returns null for any item given.
 */
package com.tordavex.cso.staff.ui

object TicketItemsNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
