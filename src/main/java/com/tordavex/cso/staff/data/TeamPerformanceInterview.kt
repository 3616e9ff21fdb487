/*
 * Carries one performance interview for a person, branch and month, with its answers, as a
 * kotlinx.serialization value.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoded input missing a key gets empty text, zero, null, no
 * answers, status "draft" or step "context.review".
 */
@Serializable
data class TeamPerformanceInterview(
    val id: String = "",
    val personId: String = "",
    val branchId: String = "",
    val monthKey: String = "",
    val sequenceNumber: Int = 0,
    val interviewDate: String = "",
    val evaluatorId: String = "",
    val evaluatorName: String = "",
    val guideVersion: Int = 1,
    val status: String = "draft",
    val currentStepKey: String = "context.review",
    val scorePercent: Int? = null,
    val revision: Long = 0L,
    val createdBy: String = "",
    val createdAtMs: Long = 0L,
    val updatedBy: String = "",
    val updatedAtMs: Long = 0L,
    val completedBy: String? = null,
    val completedAtMs: Long? = null,
    val canEdit: Boolean = false,
    val answers: List<TeamPerformanceAnswer> = emptyList()
)
