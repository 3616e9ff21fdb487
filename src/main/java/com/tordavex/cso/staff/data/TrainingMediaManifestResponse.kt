/*
 * Response wrapper: a missing ok decodes as false, a missing media as null.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainingMediaManifestResponse(
    val ok: Boolean = false,
    val media: TrainingMediaManifest? = null
)
