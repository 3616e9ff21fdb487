/*
 * Serializable client policy: an enforcement string and optional Android and iOS release policies,
 * all with defaults.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class CsoClientPolicy(
    val enforcement: String = "",
    val android: CsoPlatformReleasePolicy? = null,
    val ios: CsoPlatformReleasePolicy? = null,
)
