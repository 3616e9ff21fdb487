package com.tordavex.cso.staff.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import com.tordavex.cso.staff.CsoMessagingService
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoApi
import com.tordavex.cso.staff.data.MemoryCookieJar
import com.tordavex.cso.staff.data.TicketWriteRequest
import com.tordavex.cso.staff.stub.PdfPageStub
import com.tordavex.cso.staff.stub.PdfRendererStub
import com.tordavex.cso.staff.stub.text
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class TicketScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitOnServer(check: () -> Boolean) = compose.waitUntil(10_000) { synchronized(standIn.server.db) { check() } }
    private fun ticket(id: String): JsonObject = standIn.server.db.rows("tickets").first { it.text("id") == id }
    private fun JsonObject.lastMessage() = this["messages"]!!.jsonArray.last().jsonObject
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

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

    // Another colleague (Blake) sends Alex a ticket with files, through the server's own API.
    private fun ticketFromBlake(title: String, vararg files: Triple<String, String, ByteArray>): String = runBlocking {
        val api = CsoApi(MemoryCookieJar()).apply { login("blake", "blake-cso-2024") }
        val id = "T-${System.nanoTime()}"
        api.createTicket(TicketWriteRequest(id, "Alex Morgan", "Blake Hayes", title, "Please check."))
        files.forEach { (name, type, bytes) -> api.uploadTicketMessageAttachment(id, "$id-task", name, type, bytes) }
        id
    }

    @Test
    fun createATicketWithAnAttachmentAndSeeItInTheLane() {
        open("Operations")
        click("NEW TICKET")
        compose.onNodeWithText("Title").performTextInput("Back door sticks")
        compose.onNodeWithText("Issue description").performTextInput("It jams when it rains.")
        click("Blake Hayes")
        click("📎 ATTACH IMAGE, SOUND OR FILE")
        pick("content://files/door.pdf", byteArrayOf(1, 2, 3))
        waitFor("1 attachments selected")
        click("CONFIRM")
        waitFor("Back door sticks")
        val created = standIn.server.db.rows("tickets").first { it.text("title") == "Back door sticks" }
        assertEquals("Blake Hayes", created.text("assignee"))
        assertEquals(1, created.lastMessage()["attachments"]!!.jsonArray.size)
    }

    @Test
    fun openAMyTicketReplyAndCompleteIt() {
        open("Operations")
        click("Espresso machine pressure drops")
        scrollTo("Done")
        compose.onNodeWithText("Reply").performTextInput("Valve replaced")
        click("Done")
        waitOnServer { ticket("T-1001").text("status") == "DONE" }
        assertEquals("Valve replaced", ticket("T-1001").lastMessage().text("body"))
        waitFor("Valve replaced")
    }

    @Test
    fun rejectATicketWithAReason() {
        open("Operations")
        click("Restock oat milk")
        scrollTo("REJECT")
        click("REJECT")
        compose.onNodeWithText("Reason").performTextInput("Supplier delivers today")
        click("CONFIRM")
        waitOnServer { ticket("T-1002").text("status") == "REJECTED" }
        assertEquals("manager", ticket("T-1002").lastMessage().text("kind"))
        assertEquals("Supplier delivers today", ticket("T-1002").lastMessage().text("body"))
    }

    @Test
    fun changeStatusAndAssignee() {
        open("Operations")
        click("Restock oat milk")
        scrollTo("SENT")
        click("SENT")
        waitOnServer { ticket("T-1002").text("status") == "SENT" }
        scrollTo("Blake Hayes")
        click("Blake Hayes")
        waitOnServer { ticket("T-1002").text("assignee") == "Blake Hayes" }
        assertEquals("SENT", ticket("T-1002").text("status"))
    }

    @Test
    @Config(shadows = [PdfRendererStub::class, PdfPageStub::class])
    fun openAttachmentsInTheProtectedViewer() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        ticketFromBlake(
            "Files to check", Triple("plan.pdf", "application/pdf", pdf.toByteArray()),
            Triple("photo.png", "image/png", png), Triple("broken.png", "image/png", byteArrayOf(9, 9, 9)),
        )
        open("Operations")
        click("Files to check")
        scrollTo("VIEW PDF ATTACHMENT")
        click("VIEW PDF ATTACHMENT")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("PDF 1/1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("No share or external-open action is available.").assertExists()
        click("CLOSE")
        compose.onAllNodesWithText("VIEW IMAGE ATTACHMENT").onFirst().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("photo.png").fetchSemanticsNodes().isNotEmpty() }
        click("CLOSE")
        compose.onAllNodesWithText("VIEW IMAGE ATTACHMENT")[1].performClick()
        waitFor("Image cannot be decoded.")
    }

    @Test
    fun aNewTicketForMePostsANotificationThatOpensIt() {
        open("Operations")
        val id = ticketFromBlake("Grinder is jammed")
        Robolectric.buildService(CsoMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        val manager = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) { manager.allNotifications.isNotEmpty() }
        val notification = manager.allNotifications.single()
        assertEquals("Grinder is jammed", shadowOf(notification).contentTitle)
        // The user has moved on when the tap comes.
        click("⌄")
        click("SUPPORT")
        val tap = shadowOf(notification.contentIntent).savedIntent
        compose.runOnUiThread { compose.activity.handleIntent(tap) }
        waitFor("REPLY")
        compose.onNodeWithText("Grinder is jammed").assertExists()
        waitOnServer { ticket(id)["readBy"]!!.jsonArray.any { it.toString() == "\"alex\"" } }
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
