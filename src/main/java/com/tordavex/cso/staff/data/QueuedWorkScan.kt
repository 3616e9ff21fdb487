/*
 * Holds one tag scan as a serializable value, compared by all nine fields.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Missing personId or confirmedImmediateAction decode to null and false.
 */
@Serializable
data class QueuedWorkScan(
    val clientScanId: String,
    val username: String,
    val personId: String? = null,
    val action: String,
    val scanMethod: String,
    val tagSerial: String,
    val occurredAtMs: Long,
    val confirmedImmediateAction: Boolean = false,
    val fingerprint: String,
)
