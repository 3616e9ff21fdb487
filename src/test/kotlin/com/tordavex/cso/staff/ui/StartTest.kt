package com.tordavex.cso.staff.ui

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoRuntime
import com.tordavex.cso.staff.stub.AndroidKeyStoreStub
import com.tordavex.cso.staff.stub.CsoStubServer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The stand-in server on an ephemeral port, set as the app's base URL before MainActivity starts.
class StandInServer : ExternalResource() {
    lateinit var server: CsoStubServer

    override fun before() {
        server = CsoStubServer()
        System.setProperty("cso.baseUrl", server.start())
        AndroidKeyStoreStub.install()
        // CsoRuntime's stores outlive a test in Robolectric's sandbox; a session or saved sign-in
        // of an earlier test must not carry over.
        CsoRuntime.sessionSnapshotStore().clear()
        CsoRuntime.loginCredentialStore().clear()
    }

    override fun after() = server.shutdown()
}

// A phone-sized screen, so the module menu and its sign-out row fit as on a device.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.waitForText(text: String) =
        waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Taps a node inside a scrolling column, scrolling it into view first as a user would.
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openLogin() {
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("SIGN IN").assertExists()
    }

    private fun signIn(username: String, password: String) {
        openLogin()
        compose.onNodeWithText("E-Mail").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        tap("SIGN IN")
    }

    private fun openModuleMenu() = compose.onNodeWithText("⌄").performClick()

    @Test
    fun welcomePagesDemoAndLanguages() {
        compose.onNodeWithText("A clearer day.", substring = true).assertExists()
        compose.onNodeWithText("RU").performClick()
        compose.onNodeWithText("Ясный план дня.", substring = true).assertExists()
        compose.onNodeWithText("AR").performClick()
        compose.onNodeWithText("يوم أوضح.", substring = true).assertExists()
        // Right to left: the logo that leads the header row stands right of the log-in button.
        val logo = compose.onNodeWithContentDescription("CSO").getBoundsInRoot()
        val login = compose.onNodeWithText("تسجيل الدخول").getBoundsInRoot()
        assertTrue(logo.left > login.left)
        compose.onNodeWithText("EN").performClick()
        tap("Continue")
        compose.onNodeWithText("One place for", substring = true).assertExists()
        tap("Continue")
        compose.onNodeWithText("3 / 3").assertExists()
        tap("Try the demo")
        compose.onNodeWithText("Demo Company").assertExists()
        tap("Manager")
        compose.onNodeWithText("Roster Board").assertExists()
        compose.onNodeWithText("Exit demo").performClick()
        compose.onNodeWithText("Try the demo").assertExists()
    }

    @Test
    fun passwordSignInOpensTheShellWithUserAndModules() {
        signIn("alex", "alex-cso-2024")
        compose.waitForText("Alex Morgan")
        compose.onNodeWithText("Chief Executive").assertExists()
        openModuleMenu()
        compose.onNodeWithText("PEOPLE").assertExists()
        compose.onNodeWithText("Payroll Report").assertExists()
        compose.onNodeWithText("SIGN OUT").assertExists()
    }

    @Test
    fun emptyOrWrongPasswordShowsTheMessage() {
        openLogin()
        compose.onNodeWithText("E-Mail").performTextInput("alex")
        compose.onNodeWithText("SIGN IN").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("not-the-password")
        tap("SIGN IN")
        compose.waitForText("Invalid username or password.")
        compose.onNodeWithText("Alex Morgan").assertDoesNotExist()
    }

    @Test
    fun nfcSignInThroughTheActivity() {
        openLogin()
        compose.onNodeWithText("NFC LOGIN").performClick()
        compose.onNodeWithText("Hold your personal NFC chip near the phone.").assertExists()
        val chip = NdefMessage(NdefRecord.createTextRecord("en", "1f3a9c0e5b7d124618e0c4a9b2d6f1e7"))
        val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xC5.toByte(), 0x01, 0x7A, 0x21, 0x91.toByte()))
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(chip))
        compose.runOnUiThread { compose.activity.handleIntent(tag) }
        compose.waitForText("Alex Morgan")
    }

    @Test
    fun moduleMenuOpensScreensAndTheGenericViewerShowsModuleData() {
        signIn("alex", "alex-cso-2024")
        compose.waitForText("Alex Morgan")
        openModuleMenu()
        tap("Payroll Report")
        compose.onNodeWithText("GENERATE").assertExists()
        openModuleMenu()
        tap("Organization")
        compose.onNodeWithText("Serve every guest a great cup, every shift.").assertExists()
        tap("OPEN")
        compose.onNodeWithText("HIDE").assertExists()
    }

    @Test
    fun languageButtonsInTheShell() {
        signIn("alex", "alex-cso-2024")
        compose.waitForText("Alex Morgan")
        compose.onNodeWithText("RU").performClick()
        compose.onAllNodesWithText("ВХОД / ВЫХОД")[0].assertExists()
        compose.onNodeWithText("AR").performClick()
        compose.onAllNodesWithText("الدخول / الخروج")[0].assertExists()
        // Right to left: the user's name now stands right of the language buttons.
        val name = compose.onNodeWithText("Alex Morgan").getBoundsInRoot()
        assertTrue(name.left > compose.onNodeWithText("EN").getBoundsInRoot().left)
    }

    @Test
    fun signOutReturnsToWelcome() {
        signIn("alex", "alex-cso-2024")
        compose.waitForText("Alex Morgan")
        openModuleMenu()
        compose.onNodeWithText("SIGN OUT").performClick()
        compose.waitForText("SIGN IN")
        compose.onNodeWithText("Back to CSO").assertExists()
        compose.onNodeWithText("Alex Morgan").assertDoesNotExist()
    }

    @Test
    fun releasePolicyAboveThisBuildShowsTheUpdateScreen() {
        val policy = standIn.server.db.data.getValue("releasePolicy").jsonObject
        val android = JsonObject(policy.getValue("android").jsonObject + mapOf("minimumBuild" to JsonPrimitive(65), "minimumVersion" to JsonPrimitive("1.0.65")))
        synchronized(standIn.server.db) { standIn.server.db.data["releasePolicy"] = JsonObject(policy + ("android" to android)) }
        signIn("alex", "alex-cso-2024")
        compose.waitForText("CSO APP UPDATE REQUIRED")
        compose.onNodeWithText("Installed 1.0.64 (64)  •  Required 1.0.65 (65)").assertExists()
        compose.onNodeWithText("DOWNLOAD CURRENT VERSION").assertExists()
        compose.onNodeWithText("Alex Morgan").assertDoesNotExist()
    }
}
