/*
 * Plain value holder pairing a path with a file name, without serialization support.
 */
package com.tordavex.cso.staff.data

data class PayrollExportRef(
    val path: String,
    val fileName: String,
)
