/*
 * Builds the staff app's root screen with Jetpack Compose, showing a forced-update screen, the
 * sign-in screen or the signed-in shell depending on the view model's state. CsoApp collects that
 * state once and passes it down. Screenshot blocking, lifecycle and network callbacks, push
 * tokens, ticket routing and ticket notifications are all handled as composition effects. The
 * shell's header holds a module selector that writes the selected module back to the model, and
 * ModuleScreen maps that code to a screen. Server data without its own screen is shown through
 * generic JSON cards, and several helpers turn JSON keys and values into readable text.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.tordavex.cso.staff.TicketNotifications
import com.tordavex.cso.staff.data.AndroidUpdateRequirement
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoUser
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.DeviceScanBus
import com.tordavex.cso.staff.data.NfcLoginScan
import com.tordavex.cso.staff.data.PushTokenBus
import com.tordavex.cso.staff.data.TicketRouteBus
import com.tordavex.cso.staff.data.TicketUpdateBus
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.data.navigationWithVirtualModules
import com.tordavex.cso.staff.ui.theme.csoActionBlue
import com.tordavex.cso.staff.ui.theme.csoBackground
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray

// App root: runs the screenshot, lifecycle and network effects, sets the layout direction
// from the chosen language, and picks the screen to show from the app state.
@Composable
fun CsoApp(model: CsoViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Reads the optional software controls object from the module data; a missing or non-object
    // value becomes null, which leaves the protected-module list null too.
    val softwareControls = state.modules["softwareControls"] as? JsonObject
    // Keeps only the entries that are JSON primitives with content, so JSON nulls, objects and
    // arrays are dropped. A present but empty array gives an empty set, and then no module is
    // protected, unlike a missing list.
    val screenshotProtectedModules = (softwareControls?.get("screenshotProtectedModules") as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        ?.toSet()
    // Without a configured list every module is protected once a user is signed in.
    val screenshotProtectionEnabled = state.user != null &&
        (screenshotProtectedModules?.contains(state.selectedModule) ?: true)

    // Keyed on the computed flag, so the effect runs again each time protection turns on or off,
    // for example when the user moves between a listed and an unlisted module. If no Activity is
    // found, nothing is changed.
    DisposableEffect(context, screenshotProtectionEnabled) {
        val activity = context.findActivity()
        if (screenshotProtectionEnabled) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onDispose { }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer turns lifecycle start and stop into the model's foreground and background calls
    // for as long as this owner stays in the composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> model.onAppForeground()
                Lifecycle.Event.ON_STOP -> model.onAppBackground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Called directly because an already-started owner gives no fresh start transition.
        // addObserver still replays events up to the current state, so the model can receive two
        // foreground calls here in a row.
        model.onAppForeground()
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Each time a default network becomes available, the app is treated as coming to the
    // foreground again. The callback runs on the connectivity manager's callback thread, not on
    // the main thread.
    DisposableEffect(context, model) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                model.onAppForeground()
            }
        }
        // Registration can throw, for example without the network-state permission, so a failure
        // only means no reconnect signal is received.
        runCatching { connectivityManager?.registerDefaultNetworkCallback(callback) }
        // Unregistering a callback that never got registered throws, which is why this call is
        // also wrapped.
        onDispose { runCatching { connectivityManager?.unregisterNetworkCallback(callback) } }
    }
    // Provides the chosen language code to every screen below. Only "AR" flips the layout to
    // right-to-left; every other code stays left-to-right.
    CompositionLocalProvider(
        LocalCsoLanguage provides state.language,
        androidx.compose.ui.platform.LocalLayoutDirection provides if (state.language == "AR") {
            LayoutDirection.Rtl
        } else {
            LayoutDirection.Ltr
        },
    ) {
        // The order decides priority: a pending update requirement hides even a signed-in session,
        // and the shell is shown only when there is a user and no update is required.
        when {
            state.androidUpdate != null -> AndroidUpdateScreen(state.androidUpdate!!, state.language)
            state.user == null -> WelcomeScreen(
                state = state,
                onLanguage = model::setLanguage,
                onLogin = model::login,
                onNfcLogin = model::nfcLogin,
                onClearError = model::clearLoginError,
            )
            else -> MainShell(state, model)
        }
    }
    // Drawn after the main content, so the download dialog sits over whichever screen the
    // when-branch chose.
    state.secureBinary?.let { download ->
        SecureBinaryDialog(download = download, onDismiss = model::closeSecureBinary)
    }
}

/**
 * Blocks the app until a newer build is installed, and offers the required download link plus an
 * optional second link. It reads only the requirement and the language code and writes no state.
 */
@Composable
private fun AndroidUpdateScreen(
    requirement: AndroidUpdateRequirement,
    language: String,
) {
    val context = LocalContext.current
    val isArabic = language == "AR"

    // Opens the link in an outside app; a failure to start it is ignored.
    fun openUrl(value: String) {
        runCatching {
            // The new-task flag lets the intent start even when the context is not an Activity. If
            // no app handles the URL, the exception is swallowed by the surrounding runCatching.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = csoActionBlue,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = if (isArabic) "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062b \u062a\u0637\u0628\u064a\u0642 CSO" else "CSO APP UPDATE REQUIRED",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = if (isArabic)
                "\u0647\u0630\u0647 \u0627\u0644\u0646\u0633\u062e\u0629 \u0642\u062f\u064a\u0645\u0629 \u0648\u0642\u062f \u0644\u0627 \u064a\u0639\u0645\u0644 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062d\u0636\u0648\u0631 \u0639\u0628\u0631 QR \u0623\u0648 NFC \u0628\u0634\u0643\u0644 \u0635\u062d\u064a\u062d. \u062b\u0628\u0651\u062a \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 \u0642\u0628\u0644 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644."
            else
                "This version is old and QR/NFC attendance may not work correctly. Install the current version before signing in.",
            color = Color.DarkGray,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        // The installed version part is fixed text in this label; only the required version and
        // build come from the requirement.
        Text(
            text = "Installed 1.0.64 (64)  \u2022  Required ${requirement.minimumVersion} (${requirement.minimumBuild})",
            color = Color.Gray,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = { openUrl(requirement.updateUrl) },
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = csoActionBlue),
        ) {
            Text(
                text = if (isArabic) "\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0646\u0633\u062e\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629" else "DOWNLOAD CURRENT VERSION",
                fontWeight = FontWeight.Black,
            )
        }
        // The second button appears only when a fallback URL is set, so a blank URL hides it.
        if (requirement.fallbackUrl.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { openUrl(requirement.fallbackUrl) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF20B85A)),
            ) {
                // The English label names the fallback channel and uses a default channel name
                // when the channel is blank.
                Text(
                    text = if (isArabic) "\u0641\u062a\u062d \u0645\u062c\u0645\u0648\u0639\u0629 \u0648\u0627\u062a\u0633\u0627\u0628" else "OPEN ${requirement.fallbackChannel.ifBlank { "WHATSAPP GROUP" }}",
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Holds the sign-in field values and the NFC waiting flag, then hands them to LoginScreenBody.
 * That body toggles the flag, and the effect below reacts to it.
 */
@Composable
fun LoginScreen(
    state: CsoUiState,
    onLogin: (username: String, password: String)
    -> Unit,
    onNfcLogin: (NfcLoginScan) -> Unit,
    onClearError: () -> Unit
) {
    // Keyed on the saved values, so when the model later supplies different saved credentials the
    // field state is recreated and any typed text is replaced.
    val usernameState = remember(state.savedLoginUsername) { mutableStateOf(state.savedLoginUsername) }
    val passwordState = remember(state.savedLoginPassword) { mutableStateOf(state.savedLoginPassword) }
    // True only between the user starting an NFC scan and either cancelling it or a scan arriving.
    val waitingForNfc = remember { mutableStateOf(false) }
    // Collects NFC login scans only while the screen is waiting for one.
    val nfcEffect: suspend CoroutineScope.() -> Unit = remember(onNfcLogin) {
        nfcEffect@ {
            // When the flag is false, the effect ends at once. Because the effect is keyed on the
            // flag, turning it off cancels a running collection.
            if (!waitingForNfc.value) return@nfcEffect
            // On the first scan, clearing the flag restarts the effect, which cancels this
            // collector. This keeps one wait from passing more than one scan to the login handler.
            DeviceScanBus.nfcLoginScans.collectLatest { scan ->
                waitingForNfc.value = false
                onNfcLogin(scan)
            }
        }
    }
    // Restarts whenever the waiting flag flips, so each flip either starts a new collection or
    // ends the current one.
    LaunchedEffect(waitingForNfc.value, block = nfcEffect)
    // BoxWithConstraints supplies maxHeight to the body, which uses it to place the form lower on
    // tall screens.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding().imePadding()) { LoginScreenBody(state, onClearError, usernameState, passwordState, onLogin, waitingForNfc) }
}

/**
 * Shows the signed-in layout, starts the per-user background listeners, and raises local
 * notifications for tickets newly assigned to the user.
 */
@Composable
private fun MainShell(state: CsoUiState, model: CsoViewModel) {
    // Safe only because CsoApp calls this shell only when a user is present.
    val user = requireNotNull(state.user)
    val context = LocalContext.current
    // Keyed on the username, so switching users resets the known ids to null and the next user's
    // first ticket list raises no notifications.
    val knownReceived = remember(user.username) {
        mutableStateOf<Set<String>?>(null)
    }
    // Keeps the tickets whose assignee loosely matches the signed-in user's display name and that
    // are not archived. If the tickets module is missing, the list is empty.
    val tickets = state.modules["tickets"]?.jsonArray
        ?.mapNotNull { it as? JsonObject }
        ?.filter { sameUserName(it.text("assignee"), user.name) && it.text("status") != "ARCHIVED" }
        ?: emptyList()
    LaunchedEffect(user.username) {
        // Firebase Messaging can only be used after a Firebase app is initialized, so without one
        // no token is fetched, though tokens already on the bus are still registered below.
        if (FirebaseApp.getApps(context).isNotEmpty()) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                PushTokenBus.publish(token)
            }
        }
        // A null token means none has been issued yet.
        PushTokenBus.token.collectLatest { token -> if (token != null) model.registerPushToken(token) }
    }
    LaunchedEffect(user.username) {
        // Opens the ticket a notification pointed to. The listener restarts for each user, and
        // null or blank ids are ignored.
        TicketRouteBus.ticketId.collectLatest { id ->
            if (!id.isNullOrBlank()) model.openTicketFromNotification(id)
        }
    }
    // One collector per signed-in user. collectLatest cancels an unfinished handler when the next
    // update event arrives.
    LaunchedEffect(user.username) {
        TicketUpdateBus.events.collectLatest {
            // The OPS refresh serves the OPS screen alone; elsewhere the silent session sync
            // brings the tickets, so a newly assigned one is noticed wherever the user is.
            if (model.state.value.selectedModule == "OPS") model.refreshOperations() else model.syncSilently()
        }
    }
    // The id list is the effect key, so a change in the assigned tickets, including a change in
    // their order, runs the comparison again.
    val receivedIds = tickets.mapNotNull { it.text("id") }
    // The first snapshot only records the ids; later ones notify about tickets not seen before.
    LaunchedEffect(receivedIds) {
        val currentReceivedIds = tickets.mapNotNull { it.text("id") }.toSet()
        val previousIds = knownReceived.value
        // For example, known ids {1,2} and current tickets with ids 2 and 3 notify only ticket 3,
        // and the known set then becomes {2,3}.
        if (previousIds != null) {
            tickets
                .filter { it.text("id") !in previousIds }
                .forEach { TicketNotifications.show(context, it) }
        }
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
                MainShellContent(state, model, user)
            }
        }
        // A thin progress strip is shown while the model reports loading; it takes no space
        // otherwise.
        if (state.loading) Box(
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(csoActionBlue)
        )
        state.error?.let { InlineMessage(it, true) }
        state.notice?.let { InlineMessage(it, false) }
        // The weight gives the module screen all the height left after the header, the strip and
        // the messages.
        ModuleScreen(state, model, Modifier.weight(1f))
    }
}

// The main shell's header: user name and title, the language row, and the module selector.
@Composable
private fun MainShellContent(state: CsoUiState, model: CsoViewModel, user: CsoUser) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = user.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                Text(
                    text = user.title,
                    color = Color.Gray,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Three fixed language codes. Tapping one stores it in the model, which then flows
            // back through state.language to the layout direction and the text.
            listOf("EN", "AR", "RU").forEach { code ->
                val selected = state.language == code
                // Remembered per model and code, so each button keeps the same click lambda
                // between recompositions.
                val onClick: () -> Unit = remember(model, code) {
                    {
                        model.setLanguage(code)
                    }
                }
                LanguageButton(code, selected, onClick)
            }
        }
        Spacer(Modifier.height(12.dp))
        // Passes the model's select and logout functions; the selector closes itself after either
        // action.
        ModuleSelector(state, model::selectModule, model::logout)
    }
}

private fun readNameSet(state: MutableState<Set<String>>): Set<String> = state.value

@Composable
private fun LanguageButton(code: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .padding(start = 4.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (selected) csoActionBlue else Color(0xFFF4F4F5))
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 11.dp)
    ) {
        Text(
            text = code,
            color = if (selected) Color.White else Color.Gray,
            fontWeight = FontWeight.Black
        )
    }
}

/** Loosely matches two user names after normalizing them; either may contain the other. */
internal fun sameUserName(left: String?, right: String?): Boolean {
    val a = normalizeUserName(left)
    val b = normalizeUserName(right)
    // For example, "Desk_01" and "desk 01 night" normalize to "desk01" and "desk01night"; one
    // contains the other, so they match. A blank side never matches anything.
    return a.isNotBlank() && b.isNotBlank() && (a == b || a.contains(b) || b.contains(a))
}

private fun normalizeUserName(value: String?): String {
    // Null becomes empty. After lowercasing, everything except ASCII letters and digits is
    // removed, so a name written only in other scripts normalizes to an empty string.
    return (value ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
}

private fun isSelectorExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setSelectorExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun toggleSelectorExpanded(expanded: MutableState<Boolean>) {
    setSelectorExpanded(expanded, !isSelectorExpanded(expanded))
}

private fun closeThenInvoke(expanded: MutableState<Boolean>, action: () -> Unit) {
    setSelectorExpanded(expanded, false)
    action()
}

private fun selectModule(select: (String) -> Unit, code: String, expanded: MutableState<Boolean>) {
    setSelectorExpanded(expanded, false)
    select(code)
}

// Routes the selected module code to its screen; unknown codes fall back to the generic module view.
@Composable
private fun ModuleScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier = Modifier) {
    val modules = state.modules
    val code = state.selectedModule
    // Codes with a dedicated screen are routed directly. Any other code looks up its data under
    // the lowercase form of the code, for example "XYZ" reads modules["xyz"], and uses its module
    // definition title.
    when (code) {
        "MANAGER_CHECKIN" -> ManagerCheckInScreen(modules, state, vm, modifier)
        "ATTENDANCE" -> AttendanceScreen(modules, state, vm, modifier)
        "ROSTER" -> {
            // Editing in the roster-based screens depends on the user having "ROSTER" in editNav,
            // whichever of the three roster codes was selected.
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            ShiftPlannerScreen(modules, state, vm, canEdit, modifier)
        }
        "SHIFTS" -> ShiftsScreen(modules, state, vm, modifier)
        "SUPPORT" -> SupportScreen(state, vm, modifier)
        "FATIMA_AI" -> FatimaScreen(state, vm, modifier)
        "COMPANY_BACKUPS" -> CompanyBackupsScreen(state, vm, modifier)
        "ATTENDANCE_CORRECTIONS" -> AttendanceCorrectionsScreen(state, vm, modifier)
        "SHIFT_REPORT" -> ShiftReportScreen(modules, state, vm, modifier)
        "ROSTER_BOARD" -> {
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            RosterScreen(modules, state, vm, canEdit, modifier)
        }
        "MY_PERFORMANCE" -> MyPerformanceScreen(modules, state, vm, modifier)
        "QR_DISPLAY" -> DynamicQrScreen(state, vm, modifier)
        "MY_ROSTER" -> MyRosterScreen(modules, state, vm, modifier)
        "TRICHAT" -> TriChatScreen(state, vm, "TRICHAT", "Caffeine Team", modifier)
        "HR" -> HrScreen(modules, state, vm, modifier)
        "FIN" -> FinanceScreen(modules, state, vm, modifier)
        "MKT" -> MarketingScreen(modules, state, vm, modifier)
        "NFC", "CHECK" -> WorkCheckScreen(modules, state, vm, modifier)
        "OPS" -> OperationsScreen(modules, state, vm, modifier)
        "ORG" -> OrganizationScreen(modules, state, vm, modifier)
        "SHIFT_PLANNER" -> {
            val canEdit = state.user?.editNav?.contains("ROSTER") == true
            ShiftPlannerScreen(modules, state, vm, canEdit, modifier)
        }
        "HELP" -> HelpScreen(state, modifier)
        "ADMIN" -> AccessScreen(modules, state, vm, modifier)
        "FINES" -> FinesScreen(modules, state, vm, modifier)
        "SETUP" -> SetupScreen(modules, state, vm, modifier)
        "PRESENT" -> PresentEmployeesScreen(modules, state, vm, modifier)
        "PERFORMANCE" -> PerformanceScreen(modules, state, vm, modifier)
        "OPERATION_CHAT" -> TriChatScreen(state, vm, "OPERATION_CHAT", "OPERATION Chat", modifier)
        "LIBRARY" -> LibraryScreen(modules, state, vm, modifier)
        "AI_USAGE_COSTS" -> AIUsageCostsScreen(state, vm, modifier)
        "OPERATION_EVALUATION" -> OperationEvaluationScreen(modules, state, vm, modifier)
        "MY_FINES" -> MyFinesScreen(modules, state, vm, modifier)
        "TEAM_PERFORMANCE" -> TeamPerformanceScreen(state, vm, modifier)
        "COMMAND" -> CommandScreen(modules, state, vm, modifier)
        "SECURITY" -> SecurityScreen(modules, state, vm, modifier)
        "REPORTS" -> PayrollReportScreen(state, vm, modifier)
        "PASSWORDS" -> PasswordsScreen(state, vm, modifier)
        else -> PeopleModuleScreen(
            csoCopy(moduleDefinition(state.selectedModule).title, state.language),
            modules[state.selectedModule.lowercase()],
            modifier
        )
    }
}

@Composable
fun ScreenList(
    title: String,
    subtitle: String,
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    val lang = LocalCsoLanguage.current
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(text = csoCopy(title, lang), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
            if (subtitle.isNotBlank()) {
                Text(csoCopy(subtitle, lang), color = Color.Gray, fontWeight = FontWeight.Medium)
            }
        }
        item {
            content()
        }
    }
}

@Composable
private fun PeopleModuleScreen(
    title: String,
    element: JsonElement?,
    modifier: Modifier = Modifier
) {
    ScreenList(title, "Live Cloudflare data", modifier) {
        JsonCards(element)
    }
}

@Composable
internal fun JsonCards(element: JsonElement?, depth: Int = 0) {
    val language = LocalCsoLanguage.current
    if (element == null || element is JsonNull) {
        EmptyCard(csoText("No server data available."))
        return
    }
    if (element is JsonArray) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // An empty array shows just the no-records card, because the loop below then has
            // nothing to draw.
            if (element.isEmpty()) EmptyCard(csoText("No records."))
            // Only the first 100 records are rendered, numbered from 1.
            element.take(100).forEachIndexed { index, item -> JsonRecordCard(item, index + 1) }
        }
        return
    }
    if (element is JsonObject) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are drawn in the object's own order. Scalars become label and value rows, while
            // nested objects and arrays become sections the user can open.
            element.forEach { (key, value) ->
                if (value is JsonObject || value is JsonArray) {
                    CollapsibleJsonSection(csoCopy(key.humanize(), language), value)
                } else {
                    KeyValueRow(csoCopy(key.humanize(), language), primitiveText(value))
                }
            }
        }
        return
    }
    // Reached only for a non-null primitive, such as a number or a string at the top level.
    EmptyCard(primitiveText(element))
}

@Composable
private fun JsonRecordCard(element: JsonElement, index: Int) {
    val language = LocalCsoLanguage.current
    val obj = element as? JsonObject
    // The first field present wins: name, then title, then label, then id. For example,
    // {"title":"Lead"} with none of the others gets the title "Lead", and {} at index 3 gets
    // "Record 3" in the current language.
    val title = obj?.text("name") ?: obj?.text("title") ?: obj?.text("label") ?: obj?.text("id") ?: "${csoCopy("Record", language)} $index"
    // The title field is reused as the subtitle only when it differs from the chosen title.
    // Otherwise detail, then status, then an empty string is used. For example,
    // {"name":"A","title":"Lead"} gives the subtitle "Lead".
    val subtitle = obj?.text("title")?.takeIf { it != title }
        ?: obj?.text("detail")
        ?: obj?.text("status").orEmpty()
    // Expansion is kept per card while the card is in the composition; tapping anywhere on the
    // surface flips it.
    val expanded = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded.value = !expanded.value },
        shape = RoundedCornerShape(6.dp),
        color = Color.White,
        tonalElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(csoText(if (expanded.value) "Less" else "More"), style = MaterialTheme.typography.bodySmall)
            }
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.Black)
            if (expanded.value && obj != null) {
                // Expanded cards list every scalar field first, name and title included, and then
                // every nested field as a collapsible section.
                obj.entries.filterNot { (_, value) -> value is JsonObject || value is JsonArray }
                    .forEach { (key, value) ->
                        KeyValueRow(csoCopy(key.humanize(), language), primitiveText(value))
                    }
                obj.entries.filter { (_, value) -> value is JsonObject || value is JsonArray }
                    .forEach { (key, value) -> CollapsibleJsonSection(csoCopy(key.humanize(), language), value) }
            }
        }
    }
}

@Composable
fun JsonRecordCard(title: String, subtitle: String, json: JsonObject?) {
    val language = LocalCsoLanguage.current
    val expanded by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(6.dp)
    Surface(modifier = Modifier.fillMaxWidth(), shape = shape, color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            Text(title, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
            // The subtitle is cut to two lines with an ellipsis; the 20-line limit applies only in
            // the expanded state.
            if (subtitle.isNotBlank()) Text(subtitle, color = Color.Gray, maxLines = if (expanded) 20 else 2, overflow = TextOverflow.Ellipsis)
            if (expanded && json != null) {
                Spacer(Modifier.height(8.dp))
                // Name-like keys are already shown in the title, so they are left out of the rows.
                json.entries.filterNot { it.key in setOf("name", "title", "label") }.forEach { (key, value) ->
                    if (value !is JsonArray && value !is JsonObject) KeyValueRow(csoCopy(key.humanize(), language), primitiveText(value))
                }
            }
        }
    }
}

// JsonCards' two-argument form: the full section below, in the composition's language.
@Composable
private fun CollapsibleJsonSection(title: String, element: JsonElement) {
    CollapsibleJsonSection(title, LocalCsoLanguage.current, element)
}

// Tapping the header row toggles whether the JSON cards below it are shown.
@Composable
fun CollapsibleJsonSection(title: String, language: String, element: JsonElement) {
    // rememberSaveable keeps whether a section is open across configuration changes such as
    // rotation. Each section starts closed.
    val open = rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(csoCopy(title, language), Modifier.weight(1f), fontWeight = FontWeight.Black)
            Text(csoText(if (open.value) "HIDE" else "OPEN"), color = csoActionBlue, fontWeight = FontWeight.Black)
        }
        // Nested content is rendered with depth 1, so sections can contain further sections down
        // through the whole JSON tree.
        if (open.value) Box(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) { JsonCards(element, 1) }
    }
}

@Composable
fun KeyValueRow(label: String, value: String) {
    val language = LocalCsoLanguage.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(csoCopy(label, language), Modifier.weight(0.45f), color = Color.Gray, fontWeight = FontWeight.SemiBold)
        Text(value, Modifier.weight(0.55f), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun EmptyCard(text: String) {
    val language = LocalCsoLanguage.current
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = Color.White) {
        Text(csoCopy(text, language), Modifier.padding(14.dp), color = Color.Gray)
    }
}

// Login screen body: a scrollable column with the NFC button, the credential fields,
// the sign-in button and the build label.
@Composable
private fun BoxWithConstraintsScope.LoginScreenBody(
    state: CsoUiState,
    onClearError: () -> Unit,
    username: MutableState<String>,
    password: MutableState<String>,
    onSignIn: (String, String) -> Unit,
    nfcScanning: MutableState<Boolean>
) {
    // The top padding is 10% of the available height, so an 800dp-tall box starts the content 80dp
    // down. The column scrolls so the fields stay reachable when the keyboard is shown.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
            .padding(top = maxHeight * 0.1f, bottom = 24.dp)
    ) {
        // The NFC button clears any earlier login error before it starts or cancels a scan, and it
        // is disabled while a request is running.
        Button(
            onClick = {
                onClearError()
                nfcScanning.value = !nfcScanning.value
            },
            modifier = Modifier.fillMaxWidth().height(58.dp),
            enabled = !state.loading,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = csoActionBlue)
        ) {
            Text(
                text = csoText(if (nfcScanning.value) "CANCEL NFC SCAN" else "NFC LOGIN"),
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = if (nfcScanning.value) {
                csoText("Hold your personal NFC chip near the phone.")
            } else {
                csoText("Use an NFC credential enabled by your company.")
            },
            color = if (nfcScanning.value) csoActionBlue else Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(24.dp))
        WelcomeLogo(72.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            text = csoText("CSO Staff"),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.displaySmall
        )
        Text(
            text = csoText("Sign in to your company workspace."),
            color = Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-Mail") },
            singleLine = true
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        // Server error codes are first turned into English text by loginErrorMessage and then
        // translated; an unknown code is shown as it came.
        state.error?.let { error ->
            InlineMessage(csoCopy(loginErrorMessage(error), state.language), true)
        }
        Spacer(Modifier.height(14.dp))
        // The values are sent exactly as typed, without trimming. The button needs both fields
        // non-blank and no request in progress, and shows a spinner instead of its label while
        // loading.
        Button(
            onClick = { onSignIn(username.value, password.value) },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = username.value.isNotBlank() && password.value.isNotBlank() && !state.loading,
            shape = RoundedCornerShape(6.dp)
        ) {
            if (state.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(text = csoText("SIGN IN"), fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "CSO Android 1.0.64 (64)",
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = Color.Gray,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun ModuleSelector(
    state: CsoUiState,
    onModuleSelected: (String) -> Unit,
    onSignOut: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val selectedDefinition = moduleDefinition(state.selectedModule)
    // Without a user there are no entries at all.
    val visibleModules = state.user?.let(::navigationWithVirtualModules).orEmpty()
    // Menu sections and the module routes listed under each one
    val modulesByDepartment = listOf(
        "FATIMA AI" to setOf("FATIMA_AI"),
        "CHECK-IN / OUT" to setOf("QR_DISPLAY", "NFC", "CHECK", "PRESENT", "ATTENDANCE", "ATTENDANCE_CORRECTIONS", "MANAGER_CHECKIN"),
        "PEOPLE" to setOf("HR", "TEAM_PERFORMANCE", "PERFORMANCE", "OPERATION_EVALUATION", "MY_PERFORMANCE", "REPORTS", "SUPPORT", "ORG", "HELP"),
        "LEARNING" to setOf("LIBRARY"),
        "COMMUNICATION" to setOf("COMMAND", "OPS", "TRICHAT", "OPERATION_CHAT"),
        "SHIFTS" to setOf("ROSTER", "ROSTER_BOARD", "SHIFT_PLANNER", "MY_ROSTER", "SHIFT_REPORT", "SHIFTS", "FINES", "MY_FINES"),
        "BUSINESS" to setOf("FIN", "MKT", "AI_USAGE_COSTS"),
        "SETTINGS" to setOf("SETUP", "SECURITY", "PASSWORDS", "ADMIN", "COMPANY_BACKUPS")
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White)
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(csoCopy(selectedDefinition.title, state.language), modifier = Modifier.weight(1f), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            Text(if (expanded) "⌃" else "⌄", color = csoActionBlue, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
        }
        if (expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState())
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sections appear in the fixed list order, and within a section the modules keep
                // the order of the user's navigation list. A visible module not named in any
                // section is never listed, and sections with no visible modules are skipped.
                modulesByDepartment.forEach { (department, modules) ->
                    val departmentModules = visibleModules.filter { it in modules }
                    // For example, a user whose navigation contains only "HR" and "OPS" sees just
                    // the people section and the communication section, each with one entry.
                    if (departmentModules.isNotEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(csoBackground, RoundedCornerShape(8.dp))
                                .padding(vertical = 4.dp)
                        ) {
                            Text(
                                csoCopy(department, state.language),
                                color = Color.Gray,
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
                            )
                            departmentModules.forEach { route ->
                                val selected = route == state.selectedModule
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 6.dp)
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(if (selected) csoActionBlue else Color.Transparent)
                                        .clickable {
                                            // The selection is reported first and the menu closes
                                            // afterward, so the header shows the new module's
                                            // title on the next composition.
                                            onModuleSelected(route)
                                            expanded = false
                                        }
                                        .padding(horizontal = 12.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        csoCopy(moduleDefinition(route).title, state.language),
                                        modifier = Modifier.weight(1f),
                                        fontWeight = FontWeight.Bold,
                                        color = if (selected) Color.White else Color.Black
                                    )
                                    if (selected) Text(csoText("✓"), color = Color.White, fontWeight = FontWeight.Black)
                                }
                            }
                        }
                    }
                }
            }
            // The sign-out row is part of the expanded menu only, so signing out takes two taps:
            // one to open the menu and one on this row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFFEEEE))
                    .clickable {
                        onSignOut()
                        expanded = false
                    }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(csoCopy("SIGN OUT", state.language), fontWeight = FontWeight.Black, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun InlineMessage(message: String, error: Boolean) {
    // The first padding works as an outer margin and the second as inner padding inside the tinted
    // background. Errors use the theme's error color; notices use the action blue.
    Text(
        message,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).background(if (error) Color(0xFFFFE7E7) else Color(0xFFE9F3FF), RoundedCornerShape(5.dp)).padding(12.dp),
        color = if (error) MaterialTheme.colorScheme.error else csoActionBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Turns known login error codes from the server into English sentences for the sign-in screen,
 * covering both the NFC cases and wrong credentials. Any code not listed is returned unchanged.
 */
private fun loginErrorMessage(code: String): String = when (code) {
    "nfc_login_forbidden" ->
        "NFC login is available only for Alex, Blair, Casey and Drew."
    "nfc_login_not_registered" ->
        "This personal chip is not assigned. Contact Sam Rivera, who can assign it in Software Admin."
    "nfc_login_key_invalid" ->
        "The NFC chip key is missing or invalid. Sam Rivera must program this chip again."
    "nfc_login_unavailable" ->
        "NFC login is temporarily unavailable."
    "invalid_personal_nfc_tag" ->
        "This is not a personal login chip. Use the employee's own NFC chip."
    "invalid_credentials" ->
        "Invalid username or password."
    "nfc_tag_already_registered" ->
        "This NFC chip is already registered to another account."
    else -> code
}

// Walks the ContextWrapper chain up to the hosting Activity, if any.
private fun Context.findActivity(): Activity? {
    // An Activity is itself a ContextWrapper, so it is checked inside the loop. A chain that ends
    // in a context that is not a wrapper, such as an application base context, returns null.
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Null when the key is missing, when the value is an object or array, or when it is JSON null.
 * Numbers and booleans come back as their text.
 */
internal fun JsonObject.text(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * Primitives give their content, while JSON null and nested values fall back to toString, which is
 * the text "null" or the compact JSON.
 */
private fun primitiveText(value: JsonElement): String =
    (value as? JsonPrimitive)?.contentOrNull ?: value.toString()

// Turns snake_case and camelCase keys into readable labels.
private fun String.humanize(): String {
    // For example, "shift_startTime" becomes "shift startTime", then "shift start Time", and
    // finally "Shift start Time"; only the first character is capitalized.
    val spaced = replace('_', ' ').replace(Regex("([a-z])([A-Z])"), "$1 $2")
    return spaced.replaceFirstChar { it.uppercase(Locale.ROOT) }
}
