package com.tordavex.cso.staff.data

data class AndroidUpdateRequirement(
    val minimumBuild: Int,
    val minimumVersion: String,
    val updateUrl: String,
    val fallbackUrl: String,
    val fallbackChannel: String,
)
