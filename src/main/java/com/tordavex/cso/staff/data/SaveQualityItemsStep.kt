package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveQualityItemsStep(
    api: CsoApi,
    monthKey: String?,
    items: List<QualityWriteRequest>,
    personId: String,
): JsonObject {
    // Without an explicit month, the first item's month is used for all items
    val resolvedMonth = monthKey ?: items.firstOrNull()?.monthKey ?: ""
    // Each item's own personId and month are overwritten, so one call always saves one person and
    // one month.
    val normalizedItems = items.map {
        it.copy(personId = personId, monthKey = resolvedMonth)
    }
    api.saveQualityItems(normalizedItems)
    return api.performancePeriod(resolvedMonth)
}
