/*
 * Carries one dated finance entry for a branch (sales, cash, card and expense totals, status and
 * note) as a kotlinx-serializable payload.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class FinanceWriteRequest(
    val id: String,
    val branch: String,
    val date: String,
    val salesTotal: Double,
    val cashTotal: Double,
    val cardTotal: Double,
    val expenseTotal: Double,
    val status: String,
    val note: String,
)
