package com.tordavex.cso.staff

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tordavex.cso.staff.data.PushTokenBus
import com.tordavex.cso.staff.data.TicketUpdateBus

// Firebase push: a new device token is registered by the signed-in shell, and any push means
// tickets changed on the server.
class CsoMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushTokenBus.publish(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        TicketUpdateBus.publish()
    }
}
