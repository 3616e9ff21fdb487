package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * The interviews to set side by side; the person travels in the path.
 */
@Serializable
data class TeamPerformanceCompareRequest(
    val interviewIds: List<String>,
)
