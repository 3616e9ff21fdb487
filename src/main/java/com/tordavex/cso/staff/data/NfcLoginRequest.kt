/*
 * Serializable request body holding a tag serial and tag key, with identityFirst defaulting to
 * true when omitted.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class NfcLoginRequest(
    val tagSerial: String,
    val tagKey: String,
    val identityFirst: Boolean = true,
)
