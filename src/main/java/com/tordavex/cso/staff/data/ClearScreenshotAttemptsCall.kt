/*
 * Asks the API to clear screenshot attempts and returns its JSON response.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun clearScreenshotAttemptsCall(model: CsoViewModel): JsonObject =
    model.api.clearScreenshotAttempts()
