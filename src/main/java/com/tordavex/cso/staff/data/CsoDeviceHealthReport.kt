/*
 * Holds one serializable snapshot of a device's health, tied to a device ID and a login event.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, any defaulted field may be missing from the input and
 * then takes its default. The byte counts and push availability stay null when they are not
 * reported.
 */
@Serializable
data class CsoDeviceHealthReport(
    val deviceId: String,
    val loginEventId: String,
    val platform: String = "android",
    val appVersion: String,
    val appBuild: String,
    val osName: String,
    val osVersion: String,
    val deviceModel: String,
    val deviceFamily: String,
    val totalStorageBytes: Long? = null,
    val freeStorageBytes: Long? = null,
    val memoryTotalBytes: Long? = null,
    val memoryAvailableBytes: Long? = null,
    val cameraStatus: String = "unknown",
    val nfcStatus: String = "unknown",
    val locale: String = "",
    val selectedLanguages: List<String> = emptyList(),
    val pushAvailable: Boolean? = null,
    val reportedDeploymentMode: String = "standard",
    val managementStatus: String = "unmanaged",
    val lastError: CsoDeviceHealthError? = null,
)
