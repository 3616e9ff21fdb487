/*
 * A selectable shift option with display and pay fields.
 */
package com.tordavex.cso.staff.ui

/**
 * The paidMinutes and paid defaults read time, so time must be declared before them.
 */
data class AndroidShiftOption(
    val id: String,
    val name: String,
    val time: String,
    val code: String,
    val paidMinutes: Int = shiftDurationMinutes(time),
    val prep: String = "15 min",
    val paid: String = time,
    val fine: String = "After start",
    val requiredArrival: String = "",
)
