/*
 * Serializable payload of mission and vision text plus an ordered list of principle strings.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationValuesRequest(
    val mission: String,
    val vision: String,
    val principles: List<String>,
)
