/*
 * Serializable training media snapshot holding schema version, revision, generation time string
 * and its posters.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainingMediaManifest(
    val schemaVersion: Int,
    val revision: String,
    val generatedAt: String,
    val posters: List<TrainingMediaPoster>
)
