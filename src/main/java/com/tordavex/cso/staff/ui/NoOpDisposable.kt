/*
 * A DisposableEffectResult whose dispose does nothing, for effects with nothing to release.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
  override fun dispose() = Unit
}
