/*
 * Routes taps and long presses to two callbacks, ignoring both whenever editable is false.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ShiftPlannerDayTapHandler(
    private val editable: Boolean,
    private val onLongPress: () -> Unit,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    /**
     * editable is fixed at construction, so toggling it needs a new handler instance.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onLongPress = { if (editable) onLongPress() },
        onTap = { if (editable) onTap() },
    )
}
