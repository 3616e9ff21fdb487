package com.tordavex.cso.staff.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PendingUpload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HrDocumentUpload(
    private val context: Context,
    private val uri: Uri,
    private val target: Pair<String, String?>,
    private val viewModel: CsoViewModel,
    private val onboardingDocuments: MutableState<Map<String, PendingUpload>>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Any failure while reading or checking (unreadable stream, over 12 MB, wrong type) is caught:
     * nothing is stored or uploaded, and its message is shown as the screen's error.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            withContext(Dispatchers.IO) {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytesUpTo(12 * 1024 * 1024) }
                    ?: error("Cannot read document")
                // Only as much of the stream is read as the size check needs; the limit is
                // 12 MB = 12,582,912 bytes.
                require(bytes.size <= 12 * 1024 * 1024) { "Document is larger than 12 MB" }
                val type = context.contentResolver.getType(uri).orEmpty()
                require(type in setOf("image/jpeg", "image/png", "application/pdf")) { "Unsupported HR document type" }
                // Without a display name the file is named after the target key, e.g. "EX.pdf",
                // even for an image.
                PendingUpload(target.first, context.queryDisplayName(uri) ?: "${target.first}.pdf", type, bytes)
            }
        }
            .onSuccess { upload ->
                val employeeId = target.second
                if (employeeId == null) {
                    // Without an employee the document is kept for onboarding; extra documents take the first free key of EX, EX_2, EX_3, ...
                    val targetField = if (target.first == "EX") {
                        generateSequence(1) { it + 1 }
                            .map { if (it == 1) "EX" else "EX_$it" }
                            .first { !onboardingDocuments.value.containsKey(it) }
                    } else {
                        target.first
                    }
                    onboardingDocuments.value = onboardingDocuments.value + (targetField to upload.copy(key = targetField))
                } else {
                    // With an employee id the document goes straight to the view model instead of
                    // the onboarding map.
                    viewModel.uploadHrDocument(employeeId, upload)
                }
            }
            .onFailure { failure -> viewModel.setState { it.copy(error = failure.message) } }
    }
}
