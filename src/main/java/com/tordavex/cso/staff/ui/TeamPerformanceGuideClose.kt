/*
 * Bundles everything the guide's close request needs into a no-argument function. Invoking it
 * passes the saving flag, guide items, pager, interview, callbacks and the editing, dirty, drafts
 * and validation state to teamPerformanceGuideRequestClose. The MutableState holders and the
 * drafts map are shared by reference, so the callee sees and can update their current values.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.tordavex.cso.staff.data.TeamPerformanceAnswerWriteRequest
import com.tordavex.cso.staff.data.TeamPerformanceGuideItem
import com.tordavex.cso.staff.data.TeamPerformanceInterview

internal class TeamPerformanceGuideClose(
    private val saving: Boolean,
    private val guide: List<TeamPerformanceGuideItem>,
    private val pagerState: PagerState,
    private val interview: TeamPerformanceInterview,
    private val onClose: () -> Unit,
    private val editing: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val onSave: (List<TeamPerformanceAnswerWriteRequest>, String, Boolean, (Boolean) -> Unit) -> Unit,
    private val drafts: SnapshotStateMap<String, TeamPerformanceDraftAnswer>,
    private val validationMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        teamPerformanceGuideRequestClose(
            saving = saving,
            guide = guide,
            pagerState = pagerState,
            interview = interview,
            onClose = onClose,
            editing = editing,
            dirty = dirty,
            onSave = onSave,
            drafts = drafts,
            validationMessage = validationMessage,
        )
    }
}
