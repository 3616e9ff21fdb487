package com.tordavex.cso.staff.ui

/**
 * Returns null for every input, so no item gets its own content type.
 */
object TeamPerformanceBoardItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
