/*
 * Runs staff HR and feedback actions, each launched as a coroutine in viewModelScope and handed to
 * mutate with a label plus a request block. The returned Job lets callers wait on or cancel the
 * action. The two feedback actions also map mutate's onSuccess and onFailure into a single Boolean
 * onComplete callback.
 */
package com.tordavex.cso.staff.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Staff actions that save, upload, archive and delete HR records and save
// feedback sessions, each run through the shared mutate step.
class CsoViewModel : ViewModel() {

    /**
     * The launch is tied to viewModelScope, so an action still running when the ViewModel is
     * cleared is cancelled with it.
     */
    fun saveHrEmployeeAccount(
        personId: String,
        username: String,
        password: String,
    ): Job = viewModelScope.launch {
        mutate("Employee account saved") {
            saveHrEmployeeAccountRequest(personId, username, password)
        }
    }

    fun uploadHrDocument(
        personId: String,
        document: PendingUpload,
    ): Job = viewModelScope.launch {
        mutate("HR document uploaded") {
            uploadHrDocumentRequest(personId, document)
        }
    }

    fun archiveHrEmployee(
        personId: String,
    ): Job = viewModelScope.launch {
        mutate("Employee archived") {
            archiveHrEmployeeRequest(personId)
        }
    }

    fun deleteHrEmployee(
        personId: String,
        ceoPassword: String,
    ): Job = viewModelScope.launch {
        mutate("Employee deleted") {
            deleteHrEmployeeRequest(personId, ceoPassword)
        }
    }

    /**
     * This path confirms the deletion with the tag serial and tag key in place of the CEO password
     * used by deleteHrEmployee.
     */
    fun deleteHrEmployeeWithNfc(
        personId: String,
        tagSerial: String,
        tagKey: String,
    ): Job = viewModelScope.launch {
        mutate("Employee deleted after NFC confirmation") {
            deleteHrEmployeeWithNfcRequest(personId, tagSerial, tagKey)
        }
    }

    /**
     * onComplete gets true through onSuccess and false through onFailure. Its default does
     * nothing, and audioBytes defaults to null.
     */
    fun saveFeedbackSession(
        personId: String,
        sessionId: String,
        title: String,
        transcript: String,
        periodKey: String,
        audioBytes: ByteArray? = null,
        onComplete: (Boolean) -> Unit = {},
    ): Job = viewModelScope.launch {
        mutate(
            "1:1 feedback session saved",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            // The request takes sessionId before personId, the reverse of this method's
            // parameters, so keep that order when editing.
            saveFeedbackSessionRequest(sessionId, personId, title, transcript, periodKey, audioBytes)
        }
    }

    /**
     * Reports its outcome through onComplete with the same true and false mapping as
     * saveFeedbackSession.
     */
    fun uploadFeedbackAudio(
        personId: String,
        sessionId: String,
        upload: PendingUpload,
        periodKey: String,
        onComplete: (Boolean) -> Unit = {},
    ): Job = viewModelScope.launch {
        mutate(
            "Feedback audio uploaded",
            onSuccess = { onComplete(true) },
            onFailure = { onComplete(false) },
        ) {
            uploadFeedbackAudioRequest(personId, sessionId, upload, periodKey)
        }
    }

}
