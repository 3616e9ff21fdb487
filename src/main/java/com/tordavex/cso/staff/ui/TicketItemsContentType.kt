package com.tordavex.cso.staff.ui

// Maps a lazy-list index to the content type of the item at that index
class TicketItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType runs.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
