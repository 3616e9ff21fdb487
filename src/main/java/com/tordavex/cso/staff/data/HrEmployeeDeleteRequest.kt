/*
 * Serializable holder of three optional strings, each null when absent from input.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class HrEmployeeDeleteRequest(
    val password: String? = null,
    val tagSerial: String? = null,
    val tagKey: String? = null,
)
