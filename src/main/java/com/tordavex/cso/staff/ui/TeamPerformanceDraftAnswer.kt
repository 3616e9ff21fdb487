/*
 * Immutable answer whose text, choice and note all default to empty, so a blank one needs no
 * arguments.
 */
package com.tordavex.cso.staff.ui

internal data class TeamPerformanceDraftAnswer(
    val text: String = "",
    val choice: String = "",
    val note: String = "",
)
