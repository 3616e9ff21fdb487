/*
 * Calls disconnectTriChat on the view model when the Compose effect that returned this result is
 * disposed.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.DisposableEffectResult

import com.tordavex.cso.staff.data.CsoViewModel

class TriChatDisconnect(private val model: CsoViewModel) : DisposableEffectResult { override fun dispose() = model.disconnectTriChat() }
