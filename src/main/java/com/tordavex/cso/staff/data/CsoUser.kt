package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

// User record; only username and name are required, other fields fall back to defaults.
@Serializable
data class CsoUser(
    val username: String,
    val name: String,
    val initials: String = "",
    val title: String = "",
    val role: String = "",
    val level: Int = 0,
    val branch: String = "",
    val scope: String = "",
    val defaultModule: String = "NFC",
    val nav: List<String> = emptyList(),
    val editNav: List<String> = emptyList(),
    val personId: String? = null
)
