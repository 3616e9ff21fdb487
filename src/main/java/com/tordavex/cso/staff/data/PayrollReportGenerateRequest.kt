/*
 * Serializable request naming the month whose payroll report should be generated.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class PayrollReportGenerateRequest(
    val monthKey: String
)
