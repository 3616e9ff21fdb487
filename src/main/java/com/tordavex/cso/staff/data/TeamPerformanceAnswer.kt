/*
 * Holds one answer to a section step, stamped with its editor and time, as a kotlinx-serializable
 * value.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class TeamPerformanceAnswer(
    val stepKey: String = "",
    val sectionKey: String = "",
    val stepOrder: Int = 0,
    val answerKind: String = "text",
    val text: String? = null,
    val choice: String? = null,
    val note: String? = null,
    val updatedBy: String = "",
    val updatedAtMs: Long = 0L
)
