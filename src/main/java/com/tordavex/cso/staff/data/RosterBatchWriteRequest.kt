/*
 * Wraps RosterWriteRequest items in one serializable object; items has no default.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class RosterBatchWriteRequest(
    val items: List<RosterWriteRequest>,
)
