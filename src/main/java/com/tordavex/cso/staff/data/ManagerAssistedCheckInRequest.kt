/*
 * Serializable check-in payload whose seven fields have no defaults, so each must be supplied when
 * building or decoding it.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class ManagerAssistedCheckInRequest(
    val requestId: String,
    val personId: String,
    val dateKey: String,
    val action: String,
    val occurredAtMs: Long,
    val tagSerial: String,
    val tagKey: String
)
