/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.tordavex.cso.staff.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
