/*
 * Holds one generated payroll report: its month, generation time in milliseconds, status, work and
 * salary-cut rows, validation result and exports keyed by string.
 */
package com.tordavex.cso.staff.data

data class PayrollReportSnapshot(
    val generationId: String,
    val monthKey: String,
    val generatedAtMs: Long,
    val status: String,
    val employeeCount: Int,
    val workRows: List<PayrollWorkRow>,
    val salaryCutRows: List<PayrollSalaryCutRow>,
    val validation: PayrollValidation,
    val exports: Map<String, PayrollExportRef>
)
