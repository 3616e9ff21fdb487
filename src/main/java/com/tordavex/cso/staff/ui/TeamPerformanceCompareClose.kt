/*
 * Wraps the compare screen's close request as a () -> Unit. Calling it forwards the captured state
 * to teamPerformanceCompareRequestClose.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class TeamPerformanceCompareClose(
    private val dirtySteps: SnapshotStateList<String>,
    private val saving: Boolean,
    private val onClose: () -> Unit,
    private val confirmDiscard: MutableState<Boolean>,
) : () -> Unit {
        override fun invoke() {
            teamPerformanceCompareRequestClose(
                dirtySteps = dirtySteps,
                saving = saving,
                onClose = onClose,
                confirmDiscard = confirmDiscard,
            )
        }

}
