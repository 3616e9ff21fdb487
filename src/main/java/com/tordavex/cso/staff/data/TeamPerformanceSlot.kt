/*
 * Holds one serializable team performance slot: a due date, a status defaulting to "upcoming",
 * linked interview ids and optional single interview and evaluator details.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input that omits any key still builds a slot.
 */
@Serializable
data class TeamPerformanceSlot(
    val dueDate: String = "",
    val status: String = "upcoming",
    val interviewIds: List<String> = emptyList(),
    val interviewId: String? = null,
    val interviewDate: String? = null,
    val evaluatorId: String? = null,
    val evaluatorName: String? = null
)
