package com.tordavex.cso.staff

import android.os.Build
import com.tordavex.cso.staff.data.CsoDeviceHealthReport
import java.util.Locale
import java.util.UUID

/**
 * The minimal device-health report: build and OS facts only, no Context needed, so it can be
 * sent when the full snapshot cannot be collected.
 */
fun deviceHealthReportPayload(): CsoDeviceHealthReport = CsoDeviceHealthReport(
    deviceId = UUID.randomUUID().toString(),
    loginEventId = UUID.randomUUID().toString(),
    appVersion = "1.0.64",
    appBuild = "64",
    osName = "Android",
    osVersion = Build.VERSION.RELEASE ?: "API ${Build.VERSION.SDK_INT}",
    deviceModel = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ").trim(),
    deviceFamily = "unknown",
    locale = Locale.getDefault().toLanguageTag(),
)
