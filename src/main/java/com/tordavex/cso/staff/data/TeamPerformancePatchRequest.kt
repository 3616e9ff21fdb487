/*
 * Serializable patch body holding a revision, an optional step key and answers to write.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * When decoded, omitted fields default to a null step key and no answers.
 */
@Serializable
data class TeamPerformancePatchRequest(
    val revision: Long,
    val currentStepKey: String? = null,
    val answers: List<TeamPerformanceAnswerWriteRequest> = emptyList()
)
