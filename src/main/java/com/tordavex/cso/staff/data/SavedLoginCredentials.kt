/*
 * Serializable username and password pair, kept together as one saved login.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedLoginCredentials(
    val username: String,
    val password: String,
)
