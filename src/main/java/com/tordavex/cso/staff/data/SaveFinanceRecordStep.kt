/*
 * Forwards a finance write request to the API and returns its response.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveFinanceRecordStep(
    api: CsoApi,
    item: FinanceWriteRequest,
): JsonObject = api.saveFinanceRecord(item)
