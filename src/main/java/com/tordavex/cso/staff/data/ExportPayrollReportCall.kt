/*
 * Downloads the current payroll report as PDF, XLSX or CSV and stores the file or the error in the
 * model's state. It uses the report's export reference for that format, or builds a default one.
 * It then fetches the file as binary. A loading flag blocks overlapping exports, and generation
 * checks stop late responses from overwriting newer state.
 */
package com.tordavex.cso.staff.data

internal class ExportPayrollReportCall(
    private val format: String,
    private val model: CsoViewModel,
) {
    suspend operator fun invoke() {
        val normalizedFormat = format.lowercase()
        // Any other format ends the call silently, while "PDF" passes after lowercasing.
        if (normalizedFormat !in setOf("pdf", "xlsx", "csv")) return
        val report = model._state.value.payrollReport ?: return
        // Only one export runs at a time, so any format still loading blocks this call.
        if (model._state.value.payrollExportLoadingFormat != null) return
        val reportGeneration = report.generationId
        // The fallback path uses the report's generation id, and the name follows the pattern
        // CSO_Payroll_<monthKey>.pdf.
        val ref = report.exports[normalizedFormat] ?: PayrollExportRef(
            path = "/api/payroll-report/$reportGeneration/export?format=$normalizedFormat",
            fileName = "CSO_Payroll_${report.monthKey}.$normalizedFormat",
        )
        val mimeType = when (normalizedFormat) {
            "pdf" -> "application/pdf"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "text/csv"
        }
        // Captured before the request so that a logout or re-login during the download can be
        // detected.
        val requestGeneration = model.authGeneration
        model.setState {
            it.copy(
                payrollExportLoadingFormat = normalizedFormat,
                error = null,
                notice = null,
                payrollExport = null,
            )
        }
        runCatching {
            model.api.secureBinary(ref.path, ref.fileName, mimeType)
        }.onSuccess { file ->
            // Ignore results from a previous login or a report that has since been regenerated
            if (requestGeneration != model.authGeneration || model._state.value.payrollReport?.generationId != reportGeneration) return@onSuccess
            model.setState { it.copy(payrollExport = file, payrollExportLoadingFormat = null, error = null) }
        }.onFailure { error ->
            if (requestGeneration != model.authGeneration) return@onFailure
            // Unlike success, a failure is dropped only on an auth change, not when the report has
            // been regenerated.
            model.setState { it.copy(error = error.message, payrollExportLoadingFormat = null, payrollExport = null) }
        }
    }
}
