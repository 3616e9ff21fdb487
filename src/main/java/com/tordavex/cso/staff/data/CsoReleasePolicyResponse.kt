/*
 * Serializable response body carrying a required client policy and an optional ok flag.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class CsoReleasePolicyResponse(
    val ok: Boolean? = null,
    val clientPolicy: CsoClientPolicy,
)
