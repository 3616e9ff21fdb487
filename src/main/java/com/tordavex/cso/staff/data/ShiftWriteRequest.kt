/*
 * A serializable record holding a shift's six fields, all plain strings, to be sent when writing a
 * shift.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class ShiftWriteRequest(
    val id: String,
    val name: String,
    val time: String,
    val confirmed: String,
    val status: String,
    val note: String
)
