/*
 * Serializable record of one text entry keyed by person, month and step, with linked interview
 * ids, a revision number, author fields and millisecond timestamps.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field,
 * and Kotlin also generates a no-argument constructor.
 */
@Serializable
data class TeamPerformanceConclusionItem(
    val id: String = "",
    val personId: String = "",
    val monthKey: String = "",
    val stepKey: String = "",
    val interviewIds: List<String> = emptyList(),
    val text: String = "",
    val revision: Long = 0L,
    val authorId: String = "",
    val authorName: String = "",
    val updatedBy: String = "",
    val createdAtMs: Long = 0L,
    val updatedAtMs: Long = 0L
)
