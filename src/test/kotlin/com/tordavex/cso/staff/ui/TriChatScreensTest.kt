/*
 * Drives the staff app's TriChat and Operation chat screens end to end under Robolectric against a
 * StandInServer. Each test signs in through the real login UI, opens a chat from the module menu
 * and acts on Compose nodes found by their visible text. It then checks the server's stored rows
 * directly. Server replies and pushes arrive asynchronously, so every step waits by polling the
 * semantics tree with waitForText rather than assuming the screen has already updated. Reads of
 * the server database are taken under a lock on the database object.
 */
package com.tordavex.cso.staff.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoApi
import com.tordavex.cso.staff.data.MemoryCookieJar
import com.tordavex.cso.staff.data.TriChatMessageRequest
import com.tordavex.cso.staff.stub.text
import java.io.File
import java.io.InputStream
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall phone, so the whole short history fits on screen under the shell header.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TriChatScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Polls for up to 20 seconds until the number of nodes whose text matches exactly is non-zero
     * (present) or zero (absent). It throws if that state is not reached in time, which fails the
     * test.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    // Signs dana in (she has both chats) and opens one from the module menu, waiting for the socket.
    private fun openChat(menuTitle: String, signIn: Boolean = true) {
        // With signIn false, a test can switch to another chat within the session it already has.
        if (signIn) {
            compose.onNodeWithText("Log in").performClick()
            compose.onNodeWithText("E-Mail").performTextInput("dana")
            compose.onNodeWithText("Password").performTextInput("dana-cso-2024")
            compose.onNodeWithText("SIGN IN").performScrollTo().performClick()
            waitForText("Dana Price")
        }
        compose.onNodeWithText("⌄").performClick()
        // Scrolls first because the menu entry may lie below the visible part of the menu.
        compose.onNodeWithText(menuTitle).performScrollTo().performClick()
        waitForText("● ONLINE")
    }

    /**
     * Returns the rows stored under the given key. The database is read while holding its monitor.
     */
    private fun messages(key: String) = synchronized(standIn.server.db) { standIn.server.db.rows(key) }

    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        compose.onNodeWithText("SEND").performClick()
        // The field empties (its placeholder returns) only once the server has stored the message.
        waitForText("Message")
        // Confirms that the sent text itself is now shown in the history.
        waitForText(text)
    }

    @Test
    fun openTriChatShowsItsHistoryInTheUiLanguage() {
        openChat("TRICHAT")
        waitForText("Milk is running low")
        compose.onNodeWithText("Closing checklist").assertExists()
        // Switching the UI language to RU should re-render the same history, so the seeded milk
        // message appears in its Russian form.
        compose.onNodeWithText("RU").performClick()
        waitForText("Молоко заканчивается")
    }

    @Test
    fun sentMessageAppearsAndIsStored() {
        openChat("TRICHAT")
        send("Cups restocked")
        // Takes the last matching row, so an earlier message with the same text cannot satisfy the
        // check.
        assertEquals("dana", messages("trichatMessages").last { it.text("originalText") == "Cups restocked" }.text("senderId"))
    }

    @Test
    fun messageFromAnotherClientArrivesLive() {
        openChat("TRICHAT")
        // A second client with its own cookie jar, so Blake's session is kept apart from the app's
        // session as Dana.
        val other = CsoApi(MemoryCookieJar())
        runBlocking {
            other.login("blake", "blake-cso-2024")
            other.sendTriChatMessage(TriChatMessageRequest("Delivery at noon", "other-1"))
        }
        // Passes only if the app shows the message without any further action in the UI.
        waitForText("Delivery at noon")
    }

    @Test
    fun sendsAPickedFileAndAVoiceNote() {
        openChat("TRICHAT")
        val activity = compose.activity
        val picked = File(activity.cacheDir, "menu.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        compose.onNodeWithText("📎 ATTACH IMAGE, SOUND OR FILE").performClick()
        // Robolectric records the picker intent instead of launching a picker, and this call hands
        // back that recorded request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers a picker result as if the user chose the file; this must run on the UI thread.
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        // Waits for the pending-attachment label before sending.
        waitForText("📎 trichat-attachment")
        compose.onNodeWithText("SEND").performClick()
        waitForText("OPEN PROTECTED ATTACHMENT")

        // The microphone isn't here: the recorded bytes are put where the recorder writes.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("● RECORD VOICE").performClick()
        File(activity.cacheDir, "trichat-voice.m4a").writeBytes(byteArrayOf(9, 8, 7, 6))
        compose.onNodeWithText("■ STOP AND SEND VOICE").performClick()
        waitForText("PLAY VOICE ATTACHMENT")

        val files = synchronized(standIn.server.db) { standIn.server.db.data["chatFiles"] as JsonObject }
        // The last two messages are the picked file and then the voice note, in that order.
        // single() fails unless each carries exactly one attachment.
        val sent = messages("trichatMessages").takeLast(2).map { it["attachments"]!!.jsonArray.single().jsonObject }
        assertEquals(listOf("application/octet-stream", "audio/mp4"), sent.map { it.text("contentType") })
        // The stored voice file must hold exactly the four bytes written where the recorder
        // writes.
        assertArrayEquals(byteArrayOf(9, 8, 7, 6), Base64.getDecoder().decode(files[sent[1].text("id")]!!.jsonObject.text("base64")))
    }

    @Test
    fun deletesOwnAttachment() {
        openChat("TRICHAT")
        // A seeded attachment belonging to Dana's message M-3.
        waitForText("checklist.pdf")
        compose.onNodeWithText("Delete").performClick()
        waitForText("checklist.pdf", present = false)
        // Deleting removes only the attachment: message M-3 stays, with an empty attachments
        // array.
        assertEquals(JsonArray(emptyList()), messages("trichatMessages").single { it.text("id") == "M-3" }["attachments"])
    }

    @Test
    fun operationChatKeepsItsOwnMessagesAndMarksImportantAlerts() {
        openChat("OPERATION Chat")
        waitForText("Mall branch opens at 9 tomorrow")
        // Waiting for the TriChat message to be absent checks that the two histories are kept
        // apart.
        waitForText("Milk is running low", present = false)
        compose.onNodeWithText("IMPORTANT ALERT").performClick()
        send("Fridge is broken")
        assertEquals("true", messages("operationChatMessages").last().text("important"))
        // The operation message must not have been copied into TriChat.
        assertEquals(0, messages("trichatMessages").count { it.text("originalText") == "Fridge is broken" })

        openChat("TRICHAT", signIn = false)
        waitForText("Milk is running low")
        compose.onNodeWithText("Fridge is broken").assertDoesNotExist()
    }

    /**
     * Runs the same picker round trip as the attach test, without checking the intent's action.
     */
    private fun pick(uri: Uri) {
        val activity = compose.activity
        compose.onNodeWithText("📎 ATTACH IMAGE, SOUND OR FILE").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        compose.runOnUiThread { shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun refusesAFileOver25Megabytes() {
        openChat("TRICHAT")
        // 26214401 is 25 × 1048576 + 1, so the file is exactly one byte over the 25 MB limit.
        pick(Uri.fromFile(File(compose.activity.cacheDir, "big.bin").apply { writeBytes(ByteArray(26214401)) }))
        waitForText("Attachment is larger than 25 MB")
    }

    @Test
    fun refusesALongVideoWithoutReadingAllOfIt() {
        openChat("TRICHAT")
        var read = 0L
        // A fake video of 256 MiB (256 shl 20 = 268435456 bytes) that counts how much is read. The
        // bulk read reports len bytes without filling the buffer.
        val video = object : InputStream() {
            override fun read() = if (read < 256L shl 20) 0.also { read++ } else -1
            override fun read(b: ByteArray, off: Int, len: Int) = if (read < 256L shl 20) len.also { read += it } else -1
        }
        val uri = Uri.parse("content://media/external/video/1")
        // Makes the content resolver return this stream when the app opens the URI.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, video)
        pick(uri)
        waitForText("Attachment is larger than 25 MB")
        // 27 shl 20 is 28311552 bytes: the app must stop reading shortly after passing 25 MiB
        // rather than drain the whole 256 MiB.
        assertTrue("read $read bytes", read < 27L shl 20)
    }
}
