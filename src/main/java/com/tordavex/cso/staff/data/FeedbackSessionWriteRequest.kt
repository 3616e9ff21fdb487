/*
 * Serializable payload describing one dated, titled feedback session for a person.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Audio and transcript default to empty strings and periodKey to null, so callers may leave them
 * out.
 */
@Serializable
data class FeedbackSessionWriteRequest(
    val id: String,
    val personId: String,
    val date: String,
    val title: String,
    val audio: String = "",
    val transcript: String = "",
    val periodKey: String? = null
)
