/*
 * Writes the report's bytes to a content URI through the content resolver.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri

import com.tordavex.cso.staff.data.SecureBinary

fun writeReportDocument(
    context: Context,
    uri: Uri,
    binary: SecureBinary
) {
    // use closes the stream even if write throws; a null stream raises IllegalStateException.
    context.contentResolver.openOutputStream(uri)?.use { output ->
        output.write(binary.bytes)
    } ?: error("The selected file could not be opened")
}
