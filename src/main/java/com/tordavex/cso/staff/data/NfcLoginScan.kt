/*
 * Plain value holder pairing a tag serial with its key, without serialization support.
 */
package com.tordavex.cso.staff.data

data class NfcLoginScan(
    val tagSerial: String,
    val tagKey: String,
)
