/*
 * Serializable record of one person's labeled value and note, with a month key that defaults to
 * null.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class QualityWriteRequest(
    val personId: String,
    val label: String,
    val value: String,
    val note: String,
    val monthKey: String? = null,
)
