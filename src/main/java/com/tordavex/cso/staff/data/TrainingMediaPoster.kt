/*
 * Serializable data holder for a titled, numbered section with entries keyed by language string.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Only sectionLabel has a default, so decoded input may leave it out; the other fields are
 * required.
 */
@Serializable
data class TrainingMediaPoster(
    val id: String,
    val role: String,
    val section: Int,
    val sectionLabel: String? = null,
    val title: String,
    val languages: Map<String, TrainingMediaLanguageEntry>,
)
