/*
 * Carries one marketing item as seven required strings, encoded and decoded by
 * kotlinx.serialization.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class MarketingWriteRequest(
    val id: String,
    val title: String,
    val owner: String,
    val status: String,
    val channel: String,
    val dueDate: String,
    val proof: String,
)
