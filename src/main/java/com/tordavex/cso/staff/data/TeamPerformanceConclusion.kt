package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * 按「员工 + 月份」划分的小结（缺失字段取空默认值）。
 */
@Serializable
data class TeamPerformanceConclusion(
    val personId: String = "",
    val monthKey: String = "",
    val items: List<TeamPerformanceConclusionItem> = emptyList()
)
