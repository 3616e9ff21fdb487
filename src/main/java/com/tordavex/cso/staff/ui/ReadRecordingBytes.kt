package com.tordavex.cso.staff.ui

import java.io.File
import kotlinx.coroutines.CoroutineScope

// Reads the recorded file's bytes and deletes the file afterwards.
internal class ReadRecordingBytes(private val file: File) {
    /**
     * The file is deleted only after readBytes returns; if reading throws, the file stays on disk.
     */
    suspend operator fun invoke(scope: CoroutineScope): ByteArray =
        file.readBytes().also { file.delete() }
}
