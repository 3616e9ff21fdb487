package com.tordavex.cso.staff.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Hands the messaging token from the push service to the signed-in shell. The latest token is
 * kept, so a shell that starts after the token arrived still registers it.
 */
object PushTokenBus {
    private val current = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = current.asStateFlow()

    fun publish(token: String) {
        current.value = token
    }
}
