package com.tordavex.cso.staff.data

import android.util.Base64

/**
 * A file picked for upload, held in memory until its request is sent. key names the slot it
 * fills (an HR document category, or a unique id for ticket attachments).
 */
data class PendingUpload(
    val key: String,
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    val dataUrl: String get() = "data:$mimeType;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}
