/*
 * Serializable reply in which a missing ok decodes as false and a missing conclusion decodes as
 * null.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceConclusionResponse(
    val ok: Boolean = false,
    val conclusion: TeamPerformanceConclusionItem? = null
)
