/*
 * Records one person's salary cut for one date: calculated and effective Dsc, lateness in seconds
 * and millisecond arrival times, each nullable.
 */
package com.tordavex.cso.staff.data

data class PayrollSalaryCutRow(
    val personId: String,
    val name: String,
    val dateKey: String,
    val calculatedDsc: Double?,
    val effectiveDsc: Double?,
    val status: String,
    val lateSeconds: Long?,
    val requiredArrivalAtMs: Long?,
    val effectiveCheckInAtMs: Long?,
    val reason: String,
    val source: String
)
