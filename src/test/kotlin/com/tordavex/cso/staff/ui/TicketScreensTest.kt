package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.tordavex.cso.staff.CsoMessagingService
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.stub.text
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TicketScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitOnServer(check: () -> Boolean) = compose.waitUntil(10_000) { synchronized(standIn.server.db) { check() } }
    private fun ticket(id: String): JsonObject = standIn.server.db.rows("tickets").first { it.text("id") == id }
    private fun JsonObject.lastMessage() = this["messages"]!!.jsonArray.last().jsonObject
    // Scrolls the node into view first where it sits in a scrolling list.
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun open(module: String, username: String = "alex") {
        click("Log in")
        compose.onNodeWithText("E-Mail").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput("$username-cso-2024")
        click("SIGN IN")
        waitFor("⌄")
        click("⌄")
        click(module)
    }

    // A file the user picks in the system's document picker.
    private fun pick(uri: String, bytes: ByteArray) {
        val activity = compose.activity
        shadowOf(activity.contentResolver).registerInputStream(Uri.parse(uri), ByteArrayInputStream(bytes))
        val started = shadowOf(activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri))) }
    }

    @Test
    fun aPushTokenReachesTheServer() {
        open("Operations")
        CsoMessagingService().onNewToken("device-token-7")
        waitOnServer { (standIn.server.db.data["pushTokens"] as JsonObject).text("alex") == "device-token-7" }
    }

    @Test
    fun sendASupportRequestAndOpenTheFallbackLink() {
        open("SUPPORT", "taylor")
        click("FUNCTIONALITY problem")
        compose.onNodeWithText("Issue description").performTextInput("Roster does not load")
        click("SEND")
        waitOnServer { standIn.server.db.rows("supportIssues").isNotEmpty() }
        val issue = standIn.server.db.rows("supportIssues").single()
        assertEquals("FUNCTIONALITY problem", issue.text("category"))
        assertEquals("taylor", issue.text("username"))
        waitFor("SEND ON WHATSAPP")
        click("SEND ON WHATSAPP")
        assertEquals("wa.me", shadowOf(compose.activity).nextStartedActivity.data?.host)
    }
}
