/*
 * After login, sends a device health report and clears the stored last error only once that report
 * succeeds.
 */
package com.tordavex.cso.staff.data

import java.util.UUID

internal suspend fun CsoViewModel.reportDeviceHealthAfterLoginRequest(generation: Long) {
        // Drops stale calls when a newer auth generation exists or the user has signed out.
        if (generation != authGeneration || _state.value.user == null) return
        val context = CsoRuntime.applicationContext() ?: return
        val report = CsoDeviceHealthSnapshot.make(
            context = context,
            loginEventId = UUID.randomUUID().toString(),
            lastError = lastDeviceHealthError,
        )
        // On failure the stored error is kept, so the next report still includes it.
        runCatching { api.reportDeviceHealth(report) }
            .onFailure { return }
        lastDeviceHealthError = null
}
