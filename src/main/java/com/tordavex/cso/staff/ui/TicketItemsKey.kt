package com.tordavex.cso.staff.ui

// Maps a lazy-list index to the key of the item at that index
class TicketItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
