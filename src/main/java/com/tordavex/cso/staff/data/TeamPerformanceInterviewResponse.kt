/*
 * Decodes a reply in which a missing ok becomes false and a missing interview becomes null.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceInterviewResponse(
    val ok: Boolean = false,
    val interview: TeamPerformanceInterview? = null,
)
