/*
 * Exposes payroll export as a function taking a report name, forwarding each call to the view
 * model.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.CsoViewModel

private class ExportPayrollReportFunction(private val viewModel: CsoViewModel) : (String) -> Unit {
    override fun invoke(reportName: String) {
        viewModel.exportPayrollReport(reportName)
    }
}
