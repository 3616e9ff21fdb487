/*
 * Routes taps and long presses on one day cell to callbacks that receive that cell's date. Both
 * gestures are ignored when editable is false.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.LocalDate

internal class ShiftPlannerMonthTapHandler(
    private val editable: Boolean,
    private val onLongPress: (LocalDate) -> Unit,
    private val day: LocalDate,
    private val onTap: (LocalDate) -> Unit,
) : PointerInputEventHandler {
    /**
     * Each instance captures a single LocalDate, so every day cell needs its own handler.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(
        onLongPress = { if (editable) onLongPress(day) },
        onTap = { if (editable) onTap(day) },
    )
}
