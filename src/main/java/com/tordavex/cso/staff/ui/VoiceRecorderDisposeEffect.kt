package com.tordavex.cso.staff.ui

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

// Stops an active recording, releases the recorder and deletes the output file when the effect is disposed.
internal class VoiceRecorderDisposeEffect(
    private val scope: DisposableEffectScope,
    private val recordingState: MutableState<Boolean>,
    private val recorderState: MutableState<MediaRecorder?>,
    private val outputState: MutableState<File?>
) : DisposableEffectResult {
    /**
     * Order matters: stop must run before release, and the file is deleted last so an unsaved
     * recording is never kept.
     */
    override fun dispose() {
        if (voiceRecorderIsRecording(recordingState)) {
            // MediaRecorder.stop can throw when nothing was captured yet, so the failure is
            // swallowed and release still runs.
            runCatching { voiceRecorderRecorder(recorderState)?.stop() }
        }
        voiceRecorderRecorder(recorderState)?.release()
        voiceRecorderOutput(outputState)?.delete()
    }
}
