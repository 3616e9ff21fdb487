/*
 * Covers the ticket and support modules: creating a ticket with an attachment, replying,
 * rejecting, changing status and assignee, the attachment viewer, push notifications and the push
 * token, and a support request with its fallback link. Tests sign in through open(), act on the
 * screens, then poll the server db through waitOnServer. Picking a file is simulated by
 * registering bytes under a content URI and returning RESULT_OK to the activity's last request
 * started for a result. Pushes are simulated by calling CsoMessagingService directly and watching
 * the notification manager or the view model's state.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import com.tordavex.cso.staff.CsoMessagingService
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.stub.PdfPageStub
import com.tordavex.cso.staff.stub.PdfRendererStub
import com.tordavex.cso.staff.stub.obj
import com.tordavex.cso.staff.stub.pdfDocument
import com.tordavex.cso.staff.stub.text
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TicketScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server is the outer rule, so it is running before MainActivity is launched.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * An exact text match, polled for up to 10 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // The app's next request starts from the main looper, which the wait has to run as well.
    private fun waitOnServer(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); synchronized(standIn.server.db) { check() } }
    /**
     * Takes no lock of its own and throws if no ticket has that id.
     */
    private fun ticket(id: String): JsonObject = standIn.server.db.rows("tickets").first { it.text("id") == id }
    /**
     * Assumes the ticket has a messages array; last() throws when the array is empty.
     */
    private fun JsonObject.lastMessage() = this["messages"]!!.jsonArray.last().jsonObject
    // Scrolls the node into view first where it sits in a scrolling list.
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The account defaults to the first user unless a test passes another one.
     */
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
        // Must run after the app has launched the picker, because nextStartedActivityForResult is
        // that pending request.
        val started = shadowOf(activity).nextStartedActivityForResult
        // The result is delivered on the UI thread, with the URI whose input stream was registered
        // above.
        compose.runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri))) }
    }

    @Test
    fun createATicketWithAnAttachmentAndSeeItInTheLane() {
        open("Operations")
        click("NEW TICKET")
        compose.onNodeWithText("Title").performTextInput("Grinder jams")
        compose.onNodeWithText("Issue description").performTextInput("Beans stick in the burr")
        click("Dana Price")
        click("📎 ATTACH IMAGE, SOUND OR FILE")
        pick("content://files/grinder.pdf", pdfDocument(listOf("Grinder")))
        // The counter confirms that the pick was accepted before CONFIRM is pressed.
        waitFor("1 attachments selected")
        click("CONFIRM")
        // Waits for the newest ticket with this title whose first message carries exactly one
        // attachment; each step of the chain is null-safe, so a missing row or field just keeps
        // the wait going.
        waitOnServer { standIn.server.db.rows("tickets").lastOrNull { it.text("title") == "Grinder jams" }?.get("messages")?.jsonArray?.firstOrNull()?.jsonObject?.get("attachments")?.jsonArray?.size == 1 }
        val created = standIn.server.db.rows("tickets").last()
        // The chosen person becomes the assignee and the signed-in user the sender, checked
        // together as a pair.
        assertEquals("Dana Price" to "Alex Morgan", created.text("assignee") to created.text("sender"))
        waitFor("Grinder jams")
    }

    @Test
    fun openATicketReplyAndCompleteIt() {
        open("Operations")
        waitFor("Espresso machine pressure drops")
        click("Espresso machine pressure drops")
        // Reply sits further down a lazy list, where performScrollTo cannot reach nodes that are
        // not composed yet, so the scroll container scrolls to it by matcher.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Reply"))
        compose.onNodeWithText("Reply").performTextInput("Replaced the gasket")
        // Done with reply text both sends the reply and sets the status to DONE.
        click("Done")
        waitOnServer { ticket("T-1001").text("status") == "DONE" }
        // The reply is stored as the last message, with kind reply.
        assertEquals("Replaced the gasket" to "reply", ticket("T-1001").lastMessage().let { it.text("body") to it.text("kind") })
        waitFor("Replaced the gasket")
    }

    @Test
    fun rejectATicketWithAReason() {
        open("Operations")
        waitFor("Restock oat milk")
        click("Restock oat milk")
        click("REJECT")
        compose.onNodeWithText("Reason").performTextInput("Delivery already booked")
        click("CONFIRM")
        waitOnServer { ticket("T-1002").text("status") == "REJECTED" }
        // The reason is stored as a message of kind manager.
        assertEquals("Delivery already booked" to "manager", ticket("T-1002").lastMessage().let { it.text("body") to it.text("kind") })
        // A rejected ticket also gets ceoApproved set to NO.
        assertEquals("NO", ticket("T-1002").text("ceoApproved"))
    }

    @Test
    fun changeAStatusAndTheAssignee() {
        open("Operations")
        waitFor("Espresso machine pressure drops")
        click("Espresso machine pressure drops")
        click("IN_PROGRESS")
        waitOnServer { ticket("T-1001").text("status") == "IN_PROGRESS" }
        // Requiring the Checkbox role picks the assignee option rather than another node that
        // shows the same name.
        val owner = hasText("Blake Hayes") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)
        // Waits until that option is enabled again after the status change before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodes(owner and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(owner).performClick()
        waitOnServer { ticket("T-1001").text("assignee") == "Blake Hayes" }
        assertEquals("IN_PROGRESS", ticket("T-1001").text("status"))
    }

    @Test
    @Config(shadows = [PdfRendererStub::class, PdfPageStub::class])
    fun attachmentsOpenInTheProtectedViewer() {
        // Makes BitmapFactory reject bytes that are not a real image, so broken.png fails to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // A real 4×3 PNG encoded with ImageIO.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val files = listOf(
            Triple("menu.pdf", "application/pdf", pdfDocument(listOf("Menu"))),
            Triple("counter.png", "image/png", png),
            Triple("broken.png", "image/png", "not a picture".toByteArray()),
        )
        synchronized(standIn.server.db) {
            val db = standIn.server.db
            // Each file is served by name with its content type and base64 bytes.
            db.data["ticketFiles"] = JsonObject(files.associate { (name, type, bytes) -> name to obj("contentType" to type, "base64" to Base64.getEncoder().encodeToString(bytes)) })
            val attachments = files.map { (name, type) -> obj("id" to name, "fileName" to name, "contentType" to type, "kind" to if (type == "application/pdf") "pdf" else "image", "downloadPath" to "/api/tickets/files/$name") }
            // T-1001 is rewritten to hold a single message, its former last one, with all three
            // attachments; other tickets stay as they are.
            db.data["tickets"] = JsonArray(db.rows("tickets").map { row ->
                if (row.text("id") != "T-1001") row
                else JsonObject(row + ("messages" to JsonArray(listOf(JsonObject(row.lastMessage() + ("attachments" to JsonArray(attachments)))))))
            })
        }
        open("Operations")
        waitFor("Espresso machine pressure drops")
        click("Espresso machine pressure drops")
        waitFor("VIEW PDF ATTACHMENT")
        click("VIEW PDF ATTACHMENT")
        // The PDF viewer labels each page with its index and the page count.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("PDF 1/1").fetchSemanticsNodes().isNotEmpty() }
        click("CLOSE")
        // Image buttons follow the attachment order: [0] opens counter.png and [1] opens
        // broken.png.
        compose.onAllNodesWithText("VIEW IMAGE ATTACHMENT")[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("counter.png").fetchSemanticsNodes().isNotEmpty() }
        click("CLOSE")
        compose.onAllNodesWithText("VIEW IMAGE ATTACHMENT")[1].apply { runCatching { performScrollTo() } }.performClick()
        // The undecodable image shows a message instead of a picture.
        waitFor("Image cannot be decoded.")
    }

    // A ticket for the signed-in user is added on the server and a push arrives; waits for the
    // notification.
    private fun pushNewTicket(id: String, title: String) = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).also { manager ->
        synchronized(standIn.server.db) {
            // Copies T-1001 under a new id and title, so the new ticket has every field the app
            // reads.
            standIn.server.db.append("tickets", JsonObject(ticket("T-1001") + mapOf("id" to JsonPrimitive(id), "title" to JsonPrimitive(title))))
        }
        // The push arrives with an empty Bundle, so the notification's title can come only from
        // the ticket stored on the server.
        CsoMessagingService().onMessageReceived(RemoteMessage(Bundle()))
        // The main looper is idled on each poll so the app's fetch and notification can run.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); manager.allNotifications.isNotEmpty() }
    }

    @Test
    fun aNewTicketForTheUserNotifiesAndTheTapOpensIt() {
        open("Operations")
        waitFor("Espresso machine pressure drops")
        // single() also checks that exactly one notification was posted.
        val notification = pushNewTicket("T-2001", "Fridge door left open").allNotifications.single()
        assertEquals("Fridge door left open", notification.extras.getString("android.title"))
        // Moving to another module first shows that the notification opens the ticket from
        // anywhere in the app.
        click("⌄")
        click("SUPPORT")
        // savedIntent is the intent inside the notification's PendingIntent, passed to
        // handleIntent as a tap would deliver it.
        compose.runOnUiThread { compose.activity.handleIntent(shadowOf(notification.contentIntent).savedIntent) }
        waitFor("BACK")
        compose.onNodeWithText("Fridge door left open").assertExists()
    }

    @Test
    fun aPushOnAnotherModuleNotifiesOfANewTicketOnce() {
        open("SUPPORT")
        waitFor("FUNCTIONALITY problem")
        val manager = pushNewTicket("T-2002", "Safe count mismatch")
        assertEquals("Safe count mismatch", manager.allNotifications.single().extras.getString("android.title"))
        // The next push brings the same tickets, one retitled: no ticket is new, so nothing is posted.
        synchronized(standIn.server.db) {
            standIn.server.db.data["tickets"] = JsonArray(standIn.server.db.rows("tickets").map { if (it.text("id") == "T-2002") JsonObject(it + ("title" to JsonPrimitive("Safe count settled"))) else it })
        }
        CsoMessagingService().onMessageReceived(RemoteMessage(Bundle()))
        val model = ViewModelProvider(compose.activity)[CsoViewModel::class.java]
        // The view model's ticket module showing the new title proves that the second push's fetch
        // has landed.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); "Safe count settled" in model.state.value.modules["tickets"].toString() }
        // waitForIdle lets any posting that follows the fetch finish before the notifications are
        // counted.
        compose.waitForIdle()
        // Still one notification: a changed title does not make a ticket new.
        assertEquals(1, manager.allNotifications.size)
    }

    @Test
    fun aPushTokenReachesTheServer() {
        open("Operations")
        // The token is handed to the service directly, as the messaging library would.
        CsoMessagingService().onNewToken("device-token-7")
        // pushTokens is keyed by username, here the signed-in account.
        waitOnServer { (standIn.server.db.data["pushTokens"] as JsonObject).text("alex") == "device-token-7" }
    }

    @Test
    fun sendASupportRequestAndOpenTheFallbackLink() {
        open("SUPPORT", "taylor")
        click("FUNCTIONALITY problem")
        compose.onNodeWithText("Issue description").performTextInput("Roster does not load")
        click("SEND")
        // Waits until the support issue is stored, then checks its category and the sender's
        // username.
        waitOnServer { standIn.server.db.rows("supportIssues").isNotEmpty() }
        val issue = standIn.server.db.rows("supportIssues").single()
        assertEquals("FUNCTIONALITY problem", issue.text("category"))
        assertEquals("taylor", issue.text("username"))
        waitFor("SEND ON WHATSAPP")
        click("SEND ON WHATSAPP")
        // The fallback button starts an external activity; only the host of its link is checked.
        assertEquals("wa.me", shadowOf(compose.activity).nextStartedActivity.data?.host)
    }
}
