/*
 * Maps an item index to a content type by applying the given function to the person at that index.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.TeamPerformancePerson

class TeamPerformanceBoardItemContentType(
    private val contentType: (TeamPerformancePerson) -> Any?,
    private val items: List<TeamPerformancePerson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
