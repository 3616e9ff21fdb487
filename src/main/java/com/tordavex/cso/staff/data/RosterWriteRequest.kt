/*
 * Defines the serializable body for a roster write: four required strings and an optional note.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class RosterWriteRequest(
    val id: String,
    val view: String,
    val label: String,
    val value: String,
    val note: String? = null
)
