/*
 * Serializable per-language pair of thumbnail and full-size assets; fallbackLanguage defaults to
 * null, so input may omit it.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainingMediaLanguageEntry(
    val fallbackLanguage: String? = null,
    val thumb: TrainingMediaAsset,
    val full: TrainingMediaAsset,
)
