/*
 * Serializable login credentials; identityFirst is true unless the caller passes false.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val identityFirst: Boolean = true
)
