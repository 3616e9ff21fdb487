/*
 * Turns a per-person key function into a key lookup by list index.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.TeamPerformancePerson

class TeamPerformanceBoardItemKey(
    private val key: (TeamPerformancePerson) -> Any,
    private val items: List<TeamPerformancePerson>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
