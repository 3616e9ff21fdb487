/*
 * Decodes a SecureBinary's bytes into a Bitmap with decodeProtectedBitmap. Any exception thrown
 * during decoding is turned into Failed rather than propagated.
 */
package com.tordavex.cso.staff.ui

import android.graphics.Bitmap
import com.tordavex.cso.staff.data.SecureBinary

internal class ProtectedImageLoader(
  private val binary: SecureBinary,
) {
  suspend fun load(): ProtectedLoadState<Bitmap> =
    runCatching { decodeProtectedBitmap(binary.bytes) }
      .getOrNull()
      ?.let { ProtectedLoadState.Ready(it) }
      ?: ProtectedLoadState.Failed
}
