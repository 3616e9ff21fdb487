/*
 * Runs MainActivity under Robolectric on a fixed w411dp-h891dp screen and works through attendance
 * flows as a user would: signing in, tapping NFC tags, scanning QR codes, and correcting and
 * editing days. StandInServer is the outer rule, so it is set up before the activity launches and
 * torn down after it. Every effect is checked directly in the server's db rows, read under the
 * db's lock, and not only on screen.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Parcelable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.client.android.Intents
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.stub.CsoStubServer
import com.tordavex.cso.staff.stub.obj
import java.time.LocalDate
import java.time.ZoneId
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AttendanceScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Waits up to ten seconds for at least one node with this text, or containing it when
     * substring is true.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the target may lie below the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun signIn() {
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("E-Mail").performTextInput("alex")
        compose.onNodeWithText("Password").performTextInput("alex-cso-2024")
        click("SIGN IN")
        waitFor("Alex Morgan")
    }

    // The module menu scrolls once it is taller than the screen allows.
    private fun open(title: String) {
        // The "⌄" control opens the module menu.
        compose.onNodeWithText("⌄").performClick()
        click(title)
    }

    // A tag as the system hands it to the activity; a personal chip carries its key as an NDEF text record.
    private fun tap(serial: String, key: String? = null) {
        // Each colon-separated pair is parsed as hex into one byte, so "A7" becomes 167, stored as
        // byte -89.
        val tag = Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, serial.split(":").map { it.toInt(16).toByte() }.toByteArray())
        key?.let { tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(NdefMessage(NdefRecord.createTextRecord("en", it)))) }
        // Lets pending UI work settle, then delivers the tag on the UI thread, as the system
        // would.
        compose.waitForIdle()
        compose.runOnUiThread { compose.activity.handleIntent(tag) }
    }

    /**
     * Server threads append rows concurrently, so reads lock the db.
     */
    private fun events(personId: String) = standIn.server.db.let { db -> synchronized(db) { db.rows("attendanceEvents").filter { it.text("personId") == personId } } }
    // Polls in real time with the main looper left alone in between, so the app's network threads
    // get through (the resend after an outage stalls under waitUntil's tight loop).
    private fun awaitActions(personId: String, vararg actions: String) {
        val end = System.currentTimeMillis() + 20_000
        // The whole ordered action list must match, so a missing, extra or duplicate event keeps
        // the loop waiting until the 20 s assertion fails.
        while (events(personId).map { it.text("action") } != actions.toList()) {
            assertTrue("events of $personId: ${events(personId)}", System.currentTimeMillis() < end)
            Thread.sleep(100)
            compose.waitForIdle()
        }
    }

    /**
     * Seeds an open NFC check-in for the person, with the id "AE-" followed by the person id.
     */
    private fun seedCheckIn(personId: String, atMs: Long) = standIn.server.db.append(
        "attendanceEvents", obj("id" to "AE-$personId", "personId" to personId, "action" to "check_in", "occurredAtMs" to atMs, "method" to "nfc"),
    )

    @Test
    fun checkInAndOutByNfcConfirmingTheImmediateCheckOut() {
        signIn()
        tap(MAIN_TAG)
        awaitActions("P-1", "check_in")
        waitFor("Checked in")
        // A second tap of the same tag asks for CONFIRM before checking out, and until it is
        // confirmed only one event exists.
        tap(MAIN_TAG)
        waitFor("CONFIRM")
        assertEquals(1, events("P-1").size)
        compose.onNodeWithText("CONFIRM").performClick()
        awaitActions("P-1", "check_in", "check_out")
        waitFor("Checked out")
    }

    @Test
    fun checkInByScanningTheCodeTheDynamicQrScreenShows() {
        signIn()
        open("DYNAMIC QR CODE")
        waitFor("Valid until")
        // Reads the code currently issued from the view model state, so the scan result carries a
        // valid code.
        val code = ViewModelProvider(compose.activity)[CsoViewModel::class.java].state.value.dynamicQr!!.text("code")!!
        open("QR CODE Check IN/OUT")
        click("SCAN QR CODE")
        compose.runOnUiThread {
            // The scanner activity is never run. Its result is fed back with the code in
            // Intents.Scan.RESULT.
            val scanner = shadowOf(compose.activity).nextStartedActivityForResult
            shadowOf(compose.activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        }
        awaitActions("P-1", "check_in")
        assertEquals("qr", events("P-1").single().text("method"))
        waitFor("Checked in")
    }

    @Test
    fun aScanWhileTheServerIsUnreachableIsQueuedAndSentWhenTheNetworkReturns() {
        signIn()
        val down = standIn.server
        // With the server down, the scan cannot be sent and is kept on the phone.
        down.shutdown()
        tap(MAIN_TAG)
        waitFor("SAVED ON PHONE — INTERNET REQUIRED")
        // The new server copies the data and the sessions and listens on the same port, so the
        // app's base URL and session cookie still work.
        standIn.server = CsoStubServer().apply {
            db.data.putAll(down.db.data)
            db.sessions.putAll(down.db.sessions)
            start(System.getProperty("cso.baseUrl")!!.toHttpUrl().port)
        }
        compose.runOnUiThread {
            val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)
            // Calling onAvailable on every registered network callback is what sets off the resend
            // of queued scans.
            shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        }
        awaitActions("P-1", "check_in")
        // The banner must disappear once the queue has been sent.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("SAVED ON PHONE — INTERNET REQUIRED").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aScanOfATagThatIsNotApprovedIsRefusedWithTheAppsMessage() {
        signIn()
        // An unknown serial must be refused and record no event.
        tap("04:00:00:00:00:09")
        waitFor("NOT ACCEPTED", substring = true)
        assertEquals(emptyList<Any>(), events("P-1"))
    }

    @Test
    fun presentEmployeesShowsWhoIsCheckedIn() {
        // Checked in an hour earlier, so P-2 counts as present, while a person with no open
        // check-in must not be listed.
        seedCheckIn("P-2", System.currentTimeMillis() - 3_600_000)
        signIn()
        open("Present Employees")
        waitFor("Blake Hayes")
        compose.onNodeWithText("Taylor Reed").assertDoesNotExist()
    }

    @Test
    fun monthViewAndADaySaved() {
        signIn()
        open("Attendance")
        waitFor("Taylor Reed")
        click("Taylor Reed")
        // The day field is replaced with 3. The saved row must hold P-8, day 3, ABSENT and the
        // note.
        compose.onNodeWithText("DAY").performTextReplacement("3")
        click("ABSENT")
        compose.onNodeWithText("Note").performTextInput("Called in sick")
        click("SAVE")
        waitFor("DAY 3 · ABSENT", substring = true)
        val saved = standIn.server.db.rows("attendanceDays").single()
        assertEquals(listOf("P-8", "3", "ABSENT", "Called in sick"), listOf("personId", "day", "status", "note").map { saved.text(it) })
    }

    @Test
    fun aForgottenCheckOutCorrectedAndADayTimelineEdited() {
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        // An open check-in at 00:01 Cairo time today gives today's timeline something to edit.
        seedCheckIn("P-8", today.atTime(0, 1).atZone(ZoneId.of("Africa/Cairo")).toInstant().toEpochMilli())
        signIn()
        open("ATTENDANCE CORRECTIONS")
        waitFor("Dana Price · 2025-11-03")
        click("Dana Price · 2025-11-03")
        // Entering a check-out time closes the forgotten day. The list then empties, and P-4 gains
        // check_in and check_out.
        compose.onNodeWithText("Actual CHECK-OUT (HH:mm)").performTextInput("16:00")
        compose.onNodeWithText("Reason").performTextInput("Forgot to scan out")
        click("Done")
        waitFor("No attendance records need correction.")
        awaitActions("P-4", "check_in", "check_out")

        waitFor("Taylor Reed · $today")
        click("Taylor Reed · $today")
        click("ADD / EDIT BREAK CHECK-OUT")
        // The break check-out at 00:30 follows the 00:01 check-in, and it is saved as a correction
        // of kind "timeline".
        compose.onNodeWithText("CHECK-OUT").performTextInput("00:30")
        compose.onNodeWithText("Reason").performTextInput("Left without scanning")
        click("Done")
        awaitActions("P-8", "check_in", "check_out")
        assertEquals("timeline", standIn.server.db.rows("attendanceCorrections").last().text("kind"))
    }

    @Test
    fun aManagerChecksInAnotherPersonWithTheirOwnChip() {
        signIn()
        open("MANAGER CHECK-IN")
        click("Taylor Reed")
        // The person is chosen first, and then that person's own chip is tapped with its key,
        // which records the method manager_nfc.
        tap("04:C5:01:7A:21:91", "1f3a9c0e5b7d124618e0c4a9b2d6f1e7")
        waitFor("Check-in saved with manager NFC confirmation")
        awaitActions("P-8", "check_in")
        assertEquals("manager_nfc", events("P-8").single().text("method"))
    }

    private companion object {
        /**
         * The tag tapped for the signed-in person P-1.
         */
        const val MAIN_TAG = "04:A7:10:3C:55:01"
    }
}
