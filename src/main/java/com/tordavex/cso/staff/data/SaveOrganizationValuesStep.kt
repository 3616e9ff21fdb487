/*
 * Saves trimmed mission, vision and principles as organization values and returns the API's
 * response.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.JsonObject

internal suspend fun saveOrganizationValuesStep(
    api: CsoApi,
    mission: String,
    vision: String,
    principles: List<String>,
): JsonObject {
    val cleaned = OrganizationValuesRequest(
        mission = mission.trim(),
        vision = vision.trim(),
        principles = principles.map { it.trim() }.filter { it.isNotEmpty() },
    )
    return api.saveOrganizationValues(cleaned)
}
