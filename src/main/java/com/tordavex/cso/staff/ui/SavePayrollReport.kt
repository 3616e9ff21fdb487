/*
 * Writes payroll report bytes to a chosen document off the main thread, then reports success to
 * the view model.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri

import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.SecureBinary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePayrollReport(
    viewModel: CsoViewModel,
    context: Context,
    uri: Uri,
    binary: SecureBinary
) {
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            // A null stream is turned into an error so runCatching counts it as failure, like any
            // write exception.
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(binary.bytes)
            } ?: error("The selected file could not be opened")
        }.isSuccess
    }
    viewModel.finishPayrollExport(saved)
}
