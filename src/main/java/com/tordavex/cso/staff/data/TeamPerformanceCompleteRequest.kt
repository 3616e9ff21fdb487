/*
 * Serializable request body holding one Long revision.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Revision has no default, so decoding fails when it is absent.
 */
@Serializable
data class TeamPerformanceCompleteRequest(
    val revision: Long
)
