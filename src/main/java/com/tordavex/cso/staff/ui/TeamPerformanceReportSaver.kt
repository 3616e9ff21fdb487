/*
 * Writes a prepared report to a document off the main thread, then reports success or failure
 * through shared Compose state.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.tordavex.cso.staff.data.SecureBinary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveReport(context: Context, uri: Uri, binary: SecureBinary, ready: MutableState<SecureBinary?>, message: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { writeReportDocument(context, uri, binary) }
        // This is cleared only after the write succeeds, so a failed save keeps the report ready
        // to try again.
        ready.value = null
        message.value = "Report saved"
    } catch (error: CancellationException) { throw error } catch (error: Exception) { message.value = "Save failed: ${error.message}. You can try again." }
}
