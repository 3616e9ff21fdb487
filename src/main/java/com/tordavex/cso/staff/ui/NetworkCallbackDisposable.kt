/*
 * Unregisters the network callback when the owning Compose effect is disposed.
 */
package com.tordavex.cso.staff.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NetworkCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val connectivity: ConnectivityManager?,
    private val callback: CsoNetworkCallback
) : DisposableEffectResult{

    override fun dispose(): Unit {
        // Any failure from unregistering is swallowed, and a null manager skips the call entirely.
        runCatching {
            connectivity?.unregisterNetworkCallback(callback)
        }
    }
}
