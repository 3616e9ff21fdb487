/*
 * Copies a SecureBinary's bytes into a new temp file in the app cache directory. Any exception
 * while creating or writing the file yields Failed instead of Ready.
 */
package com.tordavex.cso.staff.ui

import android.content.Context
import com.tordavex.cso.staff.data.SecureBinary
import java.io.File

internal class ProtectedAudioFileLoader(
  private val context: Context,
  private val binary: SecureBinary,
) {
  suspend fun load(): ProtectedLoadState<File> = runCatching {
    File.createTempFile("cso-protected-audio-", ".bin", context.cacheDir).apply { writeBytes(binary.bytes) }
  }.fold({ ProtectedLoadState.Ready(it) }, { ProtectedLoadState.Failed })
}
