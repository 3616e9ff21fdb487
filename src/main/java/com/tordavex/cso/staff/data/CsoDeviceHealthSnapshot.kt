/*
 * Builds a device health report in one call to make. It reuses or creates a persistent install id,
 * then measures data-partition storage and memory. It classifies camera and NFC availability and
 * folds managed-deployment settings into the result. Measurements that cannot be taken become null
 * rather than zero.
 */
package com.tordavex.cso.staff.data

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.util.Locale
import java.util.UUID

/**
 * Collects OS configuration and hardware-availability facts for a device health report.
 * Camera and NFC are only checked for availability, never initialized here.
 */
object CsoDeviceHealthSnapshot {
    /**
     * Preferences key for the install id, stored in the private cso_device_health file.
     */
    private const val deviceIdKey = "cso_device_health_install_id"

    fun make(
        context: Context,
        loginEventId: String = UUID.randomUUID().toString(),
        lastError: CsoDeviceHealthError? = null,
    ): CsoDeviceHealthReport {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences("cso_device_health", Context.MODE_PRIVATE)
        // A stored id is reused only if it is 8 to 96 letters, digits, underscores or hyphens and
        // starts alphanumeric; otherwise a new UUID is saved. A 36-character UUID passes on later
        // calls.
        val stableDeviceId = preferences.getString(deviceIdKey, null)?.takeIf {
            Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,95}$").matches(it)
        } ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(deviceIdKey, it).apply()
        }

        // If StatFs throws, it yields null, so both storage sizes become null instead of failing
        // the report.
        val statFs = runCatching { StatFs(Environment.getDataDirectory().path) }.getOrNull()
        val blockBytes = statFs?.blockSizeLong ?: 0L
        // Size is block count times block size, e.g. 1000 blocks of 4096 bytes give 4,096,000; a
        // zero block size gives null.
        val totalStorage = statFs?.blockCountLong?.takeIf { blockBytes > 0L }?.times(blockBytes)
        val availableStorage = statFs?.availableBlocksLong?.takeIf { blockBytes > 0L }?.times(blockBytes)

        // Without an activity service, info keeps zero values, which the report maps to null.
        val memoryInfo = ActivityManager.MemoryInfo().also { info ->
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        }

        // Hardware is checked before permission, so a device without a camera reports unsupported
        // whatever its permission state.
        val cameraState = when {
            !appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> "unsupported"
            appContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED -> "permission_denied"
            else -> "available"
        }
        val nfcAdapter = NfcAdapter.getDefaultAdapter(appContext)
        val nfcState = when {
            nfcAdapter == null -> "unsupported"
            !nfcAdapter.isEnabled -> "disabled"
            else -> "available"
        }
        // The managed flag drives both deployment mode and management status, so they always
        // agree.
        val managedDeployment = CsoManagedDeploymentSnapshot.current(appContext)

        return CsoDeviceHealthReport(
            deviceId = stableDeviceId,
            loginEventId = loginEventId,
            appVersion = "1.0.64",
            appBuild = "64",
            platform = "Android",
            osVersion = Build.VERSION.RELEASE ?: "API ${Build.VERSION.SDK_INT}",
            deviceModel = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .trim(),
            osName = "Android",
            deviceFamily = if (appContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
            totalStorageBytes = totalStorage,
            freeStorageBytes = availableStorage,
            memoryTotalBytes = memoryInfo.totalMem.takeIf { it > 0L },
            memoryAvailableBytes = memoryInfo.availMem.takeIf { it > 0L },
            cameraStatus = cameraState,
            nfcStatus = nfcState,
            locale = Locale.getDefault().toLanguageTag(),
            selectedLanguages = managedDeployment.allowedLanguages,
            lastError = lastError,
            reportedDeploymentMode = if (managedDeployment.isManaged) "managedAndroid" else "standard",
            managementStatus = if (managedDeployment.isManaged) "managed" else "unmanaged",
        )
    }
}
