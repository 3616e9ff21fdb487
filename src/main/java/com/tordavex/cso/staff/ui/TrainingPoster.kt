/*
 * Holds one training poster's id, role, section, title and drawable; compared by value.
 */
package com.tordavex.cso.staff.ui

internal data class TrainingPoster(
    val id: String,
    val role: String,
    val section: Int,
    val title: String,
    val drawable: Int
)
