package com.tordavex.cso.staff.ui

import android.net.ConnectivityManager
import android.net.Network
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tordavex.cso.staff.data.CsoViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// App root: runs the screenshot, lifecycle and network effects, sets the layout direction
// from the chosen language, and picks the screen to show from the app state.
@Composable
fun CsoApp(model: CsoViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val softwareControls = state.modules["softwareControls"] as? JsonObject
    // An empty array protects no module, and entries that are not strings are dropped.
    val screenshotProtectedModules = (softwareControls?.get("screenshotProtectedModules") as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?.toSet()
    // Without a configured list every module is protected once a user is signed in.
    val screenshotProtectionEnabled = state.user != null &&
        (screenshotProtectedModules?.contains(state.selectedModule) ?: true)

    DisposableEffect(context, screenshotProtectionEnabled) {
        val activity = context.findActivity()
        if (screenshotProtectionEnabled) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // Nothing is undone on dispose, so FLAG_SECURE stays on the window until a rerun with
        // protection off clears it.
        onDispose { }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.onAppForeground()
                Lifecycle.Event.ON_STOP -> model.onAppBackground()
                else -> Unit
            }
        }
        // A lifecycle that is already started replays ON_CREATE and ON_START to a newly added
        // observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        model.onAppForeground()
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    DisposableEffect(context, model) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each new default network triggers the same refresh as coming to the foreground.
                model.onAppForeground()
            }
        }
        // Registration errors, such as a missing network-state permission, are swallowed, and the
        // app then gets no refresh on reconnect. Unregistering is wrapped too, since it throws for
        // a callback that never registered.
        runCatching { connectivityManager?.registerDefaultNetworkCallback(callback) }
        onDispose { runCatching { connectivityManager?.unregisterNetworkCallback(callback) } }
    }
    CompositionLocalProvider(
        LocalCsoLanguage provides state.language,
        androidx.compose.ui.platform.LocalLayoutDirection provides if (state.language == "AR") {
            LayoutDirection.Rtl
        } else {
            LayoutDirection.Ltr
        },
    ) {
        when {
            // A pending update takes precedence over both the welcome screen and the signed-in
            // shell.
            state.androidUpdate != null -> AndroidUpdateScreen(state.androidUpdate!!, state.language)
            state.user == null -> WelcomeScreen(
                state = state,
                onSignIn = model::openSignIn,
                onCreateAccount = model::openRegister,
                onChangeLanguage = model::toggleLanguage,
                onLearnMore = model::openAbout,
            )
            else -> MainShell(state, model)
        }
    }
    state.secureBinary?.let { download ->
        SecureBinaryDialog(download = download, onDismiss = model::closeSecureBinary)
    }
}
