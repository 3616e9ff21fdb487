/*
 * Serializable body for writing one evaluation session; id defaults to null and every other field
 * is a required string.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class EvaluationSessionWriteRequest(
    val id: String? = null,
    val personId: String,
    val evaluationDate: String,
    val evaluatorId: String,
    val ownership: String,
    val communication: String,
    val teamPlayer: String,
)
