/*
 * Forwards a marketing task request to the API and returns its response.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveMarketingTaskStep(
    api: CsoApi,
    item: MarketingWriteRequest,
): JsonObject = api.saveMarketingTask(item)
