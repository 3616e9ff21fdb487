/*
 * Carries minimum and latest build and version values plus update and fallback targets, read
 * through kotlinx.serialization.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any of these keys.
 */
@Serializable
data class CsoPlatformReleasePolicy(
    val minimumBuild: Int = 0,
    val minimumVersion: String = "",
    val latestBuild: Int = 0,
    val latestVersion: String = "",
    val updateUrl: String = "",
    val updateChannel: String = "",
    val fallbackUrl: String = "",
    val fallbackChannel: String = "",
)
