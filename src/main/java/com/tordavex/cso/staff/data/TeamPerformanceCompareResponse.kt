/*
 * Serializable comparison response for one person; every field has a default, so keys absent from
 * the input decode without error.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceCompareResponse(
    val ok: Boolean = false,
    val personId: String = "",
    val interviews: List<TeamPerformanceInterview> = emptyList(),
    val guide: List<TeamPerformanceGuideItem> = emptyList(),
    val conclusion: TeamPerformanceConclusion? = null,
    val canCompare: Boolean = false
)
