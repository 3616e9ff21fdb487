/*
 * Username and password payload; password may be absent when decoding and then defaults to empty.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class HrEmployeeAccountRequest(
    val username: String,
    val password: String = "",
)
