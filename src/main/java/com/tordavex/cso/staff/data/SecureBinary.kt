/*
 * Holds raw bytes together with their content type and file name.
 */
package com.tordavex.cso.staff.data

data class SecureBinary(
    val bytes: ByteArray,
    val contentType: String,
    val fileName: String
)
