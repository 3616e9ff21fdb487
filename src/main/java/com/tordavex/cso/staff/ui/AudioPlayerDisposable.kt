/*
 * Stops and releases a MediaPlayer and deletes its backing file when a Compose DisposableEffect
 * leaves composition.
 */
package com.tordavex.cso.staff.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioPlayerDisposable(
  private val scope: DisposableEffectScope,
  private val player: MediaPlayer,
  private val file: File,
) : DisposableEffectResult {
  override fun dispose() {
    scope.run {
      // A failing stop is swallowed so that release always runs afterwards.
      runCatching { player.stop() }
      player.release()
      // The delete runs on the IO dispatcher, off the thread that called dispose.
      CoroutineScope(Dispatchers.IO).launch {
        file.delete()
      }
    }
  }
}
