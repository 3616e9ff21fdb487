/*
 * A Compose effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable: DisposableEffectResult{
    override fun dispose(): Unit {
    }
}
