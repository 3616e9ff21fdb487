/*
 * Passes the DSC rules object to the API and returns its reply.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun CsoViewModel.saveDscRulesRequest(rules: JsonObject): JsonObject =
            api.saveDscRules(rules)
