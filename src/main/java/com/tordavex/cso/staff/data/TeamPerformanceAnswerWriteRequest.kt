/*
 * Serializable payload holding one step's answer, identified by stepKey.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding.
 */
@Serializable
data class TeamPerformanceAnswerWriteRequest(
    val stepKey: String,
    val text: String? = null,
    val choice: String? = null,
    val note: String? = null,
)
