/*
 * Serializable record of one staff member's branch, score, completion counts and slots.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields; only scorePercent may be null.
 */
@Serializable
data class TeamPerformancePerson(
    val id: String = "",
    val name: String = "",
    val title: String = "",
    val branchId: String = "",
    val branchName: String = "",
    val scorePercent: Int? = null,
    val completedCount: Int = 0,
    val targetCount: Int = 4,
    val slots: List<TeamPerformanceSlot> = emptyList(),
)
