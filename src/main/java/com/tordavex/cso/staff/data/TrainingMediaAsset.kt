/*
 * Serializable record of one media file: its url, SHA-256 string, content type, pixel width and
 * height, and byte size.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class TrainingMediaAsset(
    val url: String,
    val sha256: String,
    val contentType: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Int,
)
