package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.TicketNotifications
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.PushTokenBus
import com.tordavex.cso.staff.data.TicketRouteBus
import com.tordavex.cso.staff.data.TicketUpdateBus
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoBackground
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

@Composable
private fun MainShell(state: CsoUiState, model: CsoViewModel) {
    // Throws when no user is set, so this shell must only be shown after login.
    val user = requireNotNull(state.user)
    val context = LocalContext.current
    // Keyed on the username, so a different user starts again from null and their first ticket
    // list raises no notifications.
    val knownReceived = remember(user.username) {
        mutableStateOf<Set<String>?>(null)
    }
    // Keeps only non-archived tickets assigned to the signed-in user's name. A missing "tickets"
    // module gives an empty list.
    val tickets = state.modules["tickets"]?.jsonArray
        ?.mapNotNull { it as? JsonObject }
        ?.filter { sameUserName(text(it, "assignee"), user.name) && text(it, "status") != "ARCHIVED" }
        ?: emptyList()
    LaunchedEffect(user.username) {
        // FirebaseMessaging.getInstance() needs an initialised default FirebaseApp. Without one,
        // token fetching is skipped, but tokens published to the bus elsewhere are still
        // registered below.
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                PushTokenBus.publish(token)
            }
        }
        PushTokenBus.token.collectLatest { token -> model.registerPushToken(token) }
    }
    LaunchedEffect(user.username) {
        TicketRouteBus.ticketId.collectLatest { id ->
            if (id.isNotBlank()) model.openTicket(id)
        }
    }
    LaunchedEffect(user.username) {
        TicketUpdateBus.events.collectLatest {
            model.refreshTickets(silent = true)
        }
    }
    val receivedIds = tickets.mapNotNull { text(it, "id") }
    // The first snapshot only records the ids; later ones notify about tickets not seen before.
    LaunchedEffect(receivedIds) {
        val currentReceivedIds = tickets.mapNotNull { text(it, "id") }.toSet()
        val previousIds = knownReceived.value
        if (previousIds != null) {
            tickets
                .filter { text(it, "id") !in previousIds }
                .forEach { TicketNotifications.show(context, it) }
        }
        // Recorded after notifying, so each new id is shown once per snapshot change.
        knownReceived.value = currentReceivedIds
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(csoBackground)
            .statusBarsPadding()
    ) {
        Surface(color = Color.White) {
            Column(Modifier.navigationBarsPadding()) {
                if (state.drawerOpen) {
                    CsoDrawer(
                        activeModule = state.activeModule,
                        onSelect = { module ->
                            model.selectModule(module)
                        },
                        onClose = model::closeDrawer,
                        onLogout = model::logout
                    )
                } else {
                    CsoTopBar(
                        activeModule = state.activeModule,
                        user = user,
                        onOpen = model::openDrawer,
                        moduleLabel = model::labelFor
                    )
                }
            }
        }
        if (state.loading) Box(
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(csoActionBlue)
        )
        state.error?.let { InlineMessage(it, true) }
        state.notice?.let { InlineMessage(it, false) }
        // weight(1f) gives the module screen whatever height the bars and messages leave.
        ModuleScreen(state, model, Modifier.weight(1f))
    }
}
