/*
 * Serializable payload carrying one labelled value for a person within a period.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class EvaluationWriteRequest(
    val personId: String,
    val label: String,
    val value: String,
    val periodKey: String
)
