package com.tordavex.cso.staff.data

data class PayrollValidation(
    val status: String,
    val errors: List<PayrollValidationIssue>,
    val warnings: List<PayrollValidationIssue>,
    val checks: List<PayrollValidationIssue>,
)

data class PayrollValidationIssue(
    val message: String,
    val employeeName: String = "",
    val dateKey: String = "",
    val shiftId: String = "",
)
