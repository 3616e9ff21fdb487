/*
 * Holds a validity window as two millisecond timestamps: a start and an expiry.
 */
package com.tordavex.cso.staff.ui

data class CsoWorkQrMetadata(
    val validFromMs: Long,
    val expiresAtMs: Long
)
