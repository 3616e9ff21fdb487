/*
 * Serializable write payload in which every field except revision, which defaults to null, is
 * required when decoding.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceConclusionWriteRequest(
    val personId: String,
    val monthKey: String,
    val interviewIds: List<String>,
    val stepKey: String,
    val text: String,
    val revision: Long? = null
)
