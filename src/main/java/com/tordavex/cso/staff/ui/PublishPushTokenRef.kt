/*
 * A function value that publishes each new push token to the shared push token bus.
 */
package com.tordavex.cso.staff.ui

import com.tordavex.cso.staff.data.PushTokenBus

private class PublishPushTokenRef(private val pushTokenBus: PushTokenBus): Function1<String, Unit>{
    override fun invoke(newToken: String): Unit {
        pushTokenBus.publish(newToken)
    }
}
