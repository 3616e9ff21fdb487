/*
 * Serializable pairing of a SessionResponse with a savedAtMs millisecond timestamp.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class CachedSessionSnapshot(
    val response: SessionResponse,
    val savedAtMs: Long,
)
