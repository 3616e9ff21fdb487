/*
 * Holds one month's team performance board as serializable data: branches, evaluators, people and
 * interviews, plus the flags canCreate and canCompare.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so fields missing from the input decode to false, empty strings or
 * empty lists.
 */
@Serializable
data class TeamPerformanceBoardResponse(
    val ok: Boolean = false,
    val monthKey: String = "",
    val branches: List<TeamPerformanceBranch> = emptyList(),
    val evaluators: List<TeamPerformanceEvaluator> = emptyList(),
    val people: List<TeamPerformancePerson> = emptyList(),
    val interviews: List<TeamPerformanceInterview> = emptyList(),
    val canCreate: Boolean = false,
    val canCompare: Boolean = false
)
