/*
 * Adapts a list of people into an index-based lazy-list item renderer. Invoking it looks up the
 * person at the index and draws their row, handing that row every interview on the board along
 * with both click callbacks.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.tordavex.cso.staff.data.TeamPerformanceBoardResponse
import com.tordavex.cso.staff.data.TeamPerformanceInterview
import com.tordavex.cso.staff.data.TeamPerformancePerson

class TeamPerformanceBoardItemContent(
    private val items: List<TeamPerformancePerson>,
    private val board: TeamPerformanceBoardResponse?,
    private val onPerson: (TeamPerformancePerson) -> Unit,
    private val onInterview: (TeamPerformanceInterview) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val person = items[index]

        TeamPerformancePersonRow(
            person = person,
            interviews = board?.interviews.orEmpty(),
            onPerson = onPerson,
            onInterview = onInterview,
        )
    }
}
