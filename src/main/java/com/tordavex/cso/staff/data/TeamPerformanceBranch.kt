/*
 * Serializable branch record pairing an id with a name, both optional when decoding.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceBranch(
    val id: String = "",
    val name: String = ""
)
