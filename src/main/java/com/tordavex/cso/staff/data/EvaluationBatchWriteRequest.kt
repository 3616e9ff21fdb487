/*
 * Serializable wrapper that sends several evaluation write requests together as one items list.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class EvaluationBatchWriteRequest(
    val items: List<EvaluationWriteRequest>,
)
