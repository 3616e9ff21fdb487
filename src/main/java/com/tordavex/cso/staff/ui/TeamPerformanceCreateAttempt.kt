package com.tordavex.cso.staff.ui

/**
 * Immutable creation instruction for a team performance entry; [requestId]
 * identifies this attempt.
 */
data class TeamPerformanceCreateAttempt(
    val personId: String,
    val interviewDate: String,
    val evaluatorId: String,
    val requestId: String,
)
