/*
 * Renders one interview row in a lazy list and keeps a shared list of interview ids chosen for
 * comparison. A row can be selected only when the board allows comparing and the interview's
 * status qualifies. Tapping toggles the id, and the list is capped at three ids.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.tordavex.cso.staff.data.TeamPerformanceBoardResponse
import com.tordavex.cso.staff.data.TeamPerformanceInterview

@Composable
fun InterviewItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<TeamPerformanceInterview>,
    selected: SnapshotStateList<String>,
    board: TeamPerformanceBoardResponse,
    onOpenInterview: (String) -> Unit
) {
    val interview = items[index]
    val isSelected = selected.contains(interview.id)
    val canSelect = board.canCompare && teamPerformanceCanSelectForCompare(interview.status)

    // The toggle checks the shared list when tapped, not the captured isSelected value. For
    // example, with three ids picked, tapping a selected row removes its id, while tapping an
    // unselected row changes nothing.
    TeamPerformanceInterviewRow(
        interview = interview,
        selected = isSelected,
        canSelect = canSelect,
        onSelectedChange = {
            if (selected.contains(interview.id)) {
                selected.remove(interview.id)
            } else if (selected.size < 3) {
                // At most three interviews can be picked for comparison.
                selected.add(interview.id)
            }
        },
        onOpenInterview = { onOpenInterview(interview.id) }
    )
}
