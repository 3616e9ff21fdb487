package com.tordavex.cso.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.DeviceScanBus
import com.tordavex.cso.staff.data.NfcLoginScan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

@Composable
fun LoginScreen(
    state: CsoUiState,
    onLogin: (username: String, password: String)
    -> Unit,
    onNfcLogin: (NfcLoginScan) -> Unit,
    onClearError: () -> Unit
) {
    // Keyed on the saved value, so a change to the saved username or password replaces whatever
    // was typed.
    val usernameState = remember(state.savedLoginUsername) { mutableStateOf(state.savedLoginUsername) }
    val passwordState = remember(state.savedLoginPassword) { mutableStateOf(state.savedLoginPassword) }
    val waitingForNfc = remember { mutableStateOf(false) }
    // Collects NFC login scans only while the screen is waiting for one.
    val nfcEffect: suspend CoroutineScope.() -> Unit = remember(onNfcLogin) {
        nfcEffect@ {
            if (!waitingForNfc.value) return@nfcEffect
            DeviceScanBus.nfcLoginScans.collectLatest { scan ->
                waitingForNfc.value = false
                // The flag is cleared first so the effect relaunches and stops collecting further
                // scans.
                onNfcLogin(scan)
            }
        }
    }
    // Keyed on the flag, so clearing it after a scan cancels the running collection and the
    // relaunched effect returns at once. Setting it true starts a fresh collection.
    LaunchedEffect(waitingForNfc.value, block = nfcEffect)
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding().imePadding()) { loginScreenContent(state, onClearError, usernameState, passwordState, onLogin, waitingForNfc, this) }
}
