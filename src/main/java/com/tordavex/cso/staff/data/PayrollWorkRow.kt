package com.tordavex.cso.staff.data

data class PayrollWorkRow(
    val personId: String,
    val name: String,
    val plannedMinutes: Int,
    val realMinutes: Int,
    val lateSeconds: Long,
    val absentDays: Int,
    val offDays: Int,
    val sickDays: Int,
    val salaryCutsTotalDsc: Double,
)
