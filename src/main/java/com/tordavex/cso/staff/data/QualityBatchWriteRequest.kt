/*
 * Serializable wrapper that carries several quality write requests together as one batch payload.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class QualityBatchWriteRequest(
    val items: List<QualityWriteRequest>,
)
