/*
 * Carries a chat file's name, content type and raw bytes.
 */
package com.tordavex.cso.staff.ui

/**
 * The generated equals compares bytes by array reference, not by content.
 */
internal data class ChatUpload(
    val fileName: String,
    val contentType: String,
    val bytes: ByteArray,
)
