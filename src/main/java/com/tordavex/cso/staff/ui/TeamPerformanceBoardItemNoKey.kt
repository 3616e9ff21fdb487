package com.tordavex.cso.staff.ui

/**
 * Returns null for every input, so no item gets an explicit key and each falls back to its
 * position.
 */
object TeamPerformanceBoardItemNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
