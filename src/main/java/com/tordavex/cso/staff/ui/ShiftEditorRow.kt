/*
 * Immutable row of an id, a name and three integer fields: arrival, workStart and workEnd.
 */
package com.tordavex.cso.staff.ui

internal data class ShiftEditorRow(
    val id: String,
    val name: String,
    val arrival: Int,
    val workStart: Int,
    val workEnd: Int,
)
