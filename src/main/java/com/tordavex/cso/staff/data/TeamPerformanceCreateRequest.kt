/*
 * Serializable payload in which personId and requestId are required, while interviewDate and
 * evaluatorId default to null when omitted.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TeamPerformanceCreateRequest(
    val personId: String,
    val interviewDate: String? = null,
    val evaluatorId: String? = null,
    val requestId: String,
)
