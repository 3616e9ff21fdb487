/*
 * Removes the lifecycle observer from its owner when the Compose effect is disposed, so the
 * observer stops receiving events.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult{

    override fun dispose(): Unit {
        owner.lifecycle.removeObserver(observer)
    }
}
