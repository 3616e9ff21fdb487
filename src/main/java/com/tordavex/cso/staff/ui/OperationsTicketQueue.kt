/*
 * Pairs a queue title with its tickets kept as raw JSON.
 */
package com.tordavex.cso.staff.ui

import kotlinx.serialization.json.JsonObject

internal data class OperationsTicketQueue(
    val title: String,
    val tickets: List<JsonObject>
)
