/*
 * Serializable evaluator record whose fields all have empty defaults, so kotlinx decoding still
 * succeeds when any of its keys is absent.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceEvaluator(
    val id: String = "",
    val personId: String = "",
    val name: String = "",
    val branchIds: List<String> = emptyList(),
)
