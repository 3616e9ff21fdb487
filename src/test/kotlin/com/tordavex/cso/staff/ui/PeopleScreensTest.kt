/*
 * Covers the HR, organization, performance, operation evaluation and help screens, signing in
 * through the form in each test and opening a module from the menu. The helpers wait for a node,
 * then try to scroll it into view before acting on it. Device input is simulated. A picked file is
 * answered through the activity-result launcher with a content URI whose bytes sit in the shadow
 * resolver. A tag scan is an intent handed to the activity. A voice recording is bytes written
 * into the recorder's cache file. Outcomes are checked on the screen and in the server's db rows.
 */
package com.tordavex.cso.staff.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.provider.OpenableColumns
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.stub.text
import java.io.File
import java.time.YearMonth
import java.util.Base64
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PeopleScreensTest {
    /**
     * Used as the outer rule, so the server is running before the activity starts.
     */
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val server get() = standIn.server

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private fun rows(key: String) = synchronized(server.db) { server.db.rows(key) }
    /**
     * The label is the message of the timeout error, naming which wait failed.
     */
    private fun await(what: String, condition: () -> Boolean) = compose.waitUntil(what, 10_000) { condition() }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun node(text: String, index: Int = 0): SemanticsNodeInteraction {
        // Waits until at least index + 1 matches exist, so an indexed lookup never runs past the
        // end of the list.
        await(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > index }
        // performScrollTo throws for a node with no scrollable ancestor, so that failure is
        // ignored.
        return compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }
    }
    private fun click(text: String, index: Int = 0) = node(text, index).performClick()
    /**
     * Clears the field first, so any prefilled value is replaced rather than extended.
     */
    private fun type(label: String, value: String) = node(label).run { performTextClearance(); performTextInput(value) }

    private fun signIn(username: String, password: String) {
        await("login or welcome") { shown("SIGN IN") || shown("Log in") }
        // After a sign-out, the form may already be showing. Only the welcome screen needs the Log
        // in press.
        if (!shown("SIGN IN")) click("Log in")
        type("E-Mail", username)
        type("Password", password)
        click("SIGN IN")
    }

    private fun open(username: String, password: String, module: String) {
        signIn(username, password)
        await("signed in") { shown("⌄") }
        click("⌄")
        click(module)
    }

    private fun signOut() {
        click("⌄")
        click("SIGN OUT")
    }

    // A picked file comes back through the activity-result launcher as a content URI.
    private fun pickFile(name: String, bytes: ByteArray) {
        // The last path segment is the file name, which DocumentProvider reports back as the
        // display name.
        val uri = Uri.parse("content://people.test/$name")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        val activity = shadowOf(compose.activity)
        // Peeks at the picker request that the preceding CHOOSE FILE click launched, so it must be
        // called right after that click.
        val request = activity.peekNextStartedActivityForResult()
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun onboardedEmployeeWithALoginCanSignInAndHasTheUploadedDocument() {
        // Registered under the people.test authority, so queries on the picked URI get a name and
        // type.
        Robolectric.setupContentProvider(DocumentProvider::class.java, "people.test")
        open("alex", "alex-cso-2024", "HR")
        click("ADD NEW EMPLOYEE")
        type("Full name", "Sky Lane")
        type("Username", "sky")
        click("CHOOSE FILE")
        pickFile("contract.pdf", "%PDF-1.4 contract".toByteArray())
        await("document staged") { shown("contract.pdf") }
        click("SAVE")
        // Checked without a wait: a username with no password is refused on the spot, before
        // anything is sent.
        assertEquals(true, shown("Enter both username and password, or leave both empty."))
        type("Temporary password", "sky-pass-1")
        click("SAVE")
        // Waits on both the list and the server, since the document row is written separately from
        // the employee.
        await("employee listed") { shown("Sky Lane") && rows("hrDocuments").isNotEmpty() }
        val employee = rows("hrEmployees").single { it.text("fullName") == "Sky Lane" }
        // The uploaded document is linked to the new employee's id.
        assertEquals(employee.text("id"), rows("hrDocuments").single().text("personId"))
        assertEquals("contract.pdf", rows("hrDocuments").single().text("fileName"))

        signOut()
        signIn("sky", "sky-pass-1")
        await("new employee signed in") { shown("⌄") }
    }

    @Test
    fun aBlockedEmployeeCannotSignIn() {
        open("alex", "alex-cso-2024", "HR")
        click("Taylor Reed")
        click("BLOCK PERSON")
        click("YES")
        await("blocked") { shown("BLOCKED") }
        signOut()
        signIn("taylor", "taylor-cso-2024")
        // The server refuses the blocked account with this code.
        await("refused") { shown("account_blocked") }
    }

    @Test
    fun deleteNeedsTheCeoPassword() {
        open("alex", "alex-cso-2024", "HR")
        click("Dana Price")
        click("Delete")
        type("CEO PASSWORD", "wrong")
        // Index 1 is the confirm button in the dialog; index 0 is the record's own Delete.
        click("Delete", 1)
        await("refused") { shown("invalid_ceo_password") }
        // After the wrong password, row P-4 is still there.
        assertEquals(true, rows("hrEmployees").any { it.text("id") == "P-4" })
        type("CEO PASSWORD", "alex-cso-2024")
        click("Delete", 1)
        await("deleted") { !shown("Dana Price") }
        // Deleting the employee also removes their login.
        assertEquals(null, server.db.user("dana"))
    }

    @Test
    fun deleteWithTheEmployeesNfcChip() {
        open("alex", "alex-cso-2024", "HR")
        click("Eli Turner")
        click("Delete")
        click("NFC READ")
        await("waiting for the chip") { shown("HOLD PHONE NEAR APPROVED TAG") }
        val chip = NdefMessage(NdefRecord.createTextRecord("en", "5f3a9c0e5b7d124658e0c4a9b2d6f1e7"))
        // A tag-discovered intent, carrying an id and one NDEF text record, is passed straight to
        // the activity while the screen waits for a tag, in place of a hardware read.
        compose.activity.handleIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xC5.toByte(), 0x05, 0x7A, 0x21, 0x95.toByte()))
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(chip)))
        await("deleted") { !shown("Eli Turner") }
        assertEquals(null, server.db.user("eli"))
    }

    @Test
    fun organizationValuesAreSaved() {
        open("alex", "alex-cso-2024", "Organization")
        type("Mission", "Great coffee, kind service.")
        click("SAVE")
        // Saved once the value shows outside its field too.
        await("saved") { compose.onAllNodesWithText("Great coffee, kind service.").fetchSemanticsNodes().size == 2 }
        // The mission is stored under the org entry of the modules object.
        assertEquals("Great coffee, kind service.", server.db.data["modules"]!!.jsonObject["org"]!!.jsonObject.text("mission"))
    }

    @Test
    fun anEvaluationAndAFeedbackSessionWithItsVoiceAreSaved() {
        // Granted up front, so RECORD VOICE starts without a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        open("alex", "alex-cso-2024", "Performance")
        click("Taylor Reed")
        type("Punctuality", "5")
        click("SAVE")
        // The evaluation is keyed by person and by the current year-month.
        await("evaluation saved") { rows("evaluations").any { it.text("personId") == "P-8" && it.text("periodKey") == YearMonth.now().toString() && it.text("value") == "5" } }
        click("+ ADD FEEDBACK SESSION")
        type("Title", "Monthly 1:1")
        click("RECORD VOICE")
        // The microphone is not here: the recording lands in the file the recorder was given.
        File(compose.activity.cacheDir, "feedback-voice.m4a").writeBytes(ByteArray(64) { it.toByte() })
        click("STOP RECORDING")
        // The 64 bytes written above show as the attachment's size.
        await("voice attached") { shown("64 B") }
        // The last SAVE on screen belongs to the feedback session form.
        click("SAVE", compose.onAllNodesWithText("SAVE").fetchSemanticsNodes().size - 1)
        await("session saved") { shown("Monthly 1:1") && rows("feedbackSessions").any { it.text("audio") != null } }
        // The stored base64 decodes back to exactly the 64 bytes written.
        assertEquals(64, Base64.getDecoder().decode(rows("feedbackAudio").single().text("base64")).size)
    }

    @Test
    fun bothPartsOfThePerformanceFormAreSavedInOneVisit() {
        open("casey", "casey-cso-2024", "Performance")
        click("Taylor Reed")
        type("Punctuality", "5")
        type("Station cleanliness", "75")
        click("SAVE")
        await("criteria saved") { shown("Personal evaluation saved") }
        // The second SAVE submits the quality part of the same form, with no reopening in between.
        click("SAVE", 1)
        await("quality saved") { rows("qualityItems").any { it.text("personId") == "P-8" && it.text("label") == "Station cleanliness" && it.text("value") == "75" } }
    }

    @Test
    fun withoutTheHrEditRightTheRecordsAreReadOnly() {
        open("blake", "blake-cso-2024", "HR")
        click("Taylor Reed")
        await("record open") { shown("CSO SIGN-IN") }
        // Each control's text is the assertion message, so a failure names the button that should
        // not be shown.
        listOf("ADD NEW EMPLOYEE", "SAVE", "CHANGE LOGIN", "CREATE LOGIN", "CHOOSE FILE", "BLOCK PERSON", "Archive", "Delete").forEach { assertEquals(it, false, shown(it)) }
    }

    @Test
    fun anOperationEvaluationIsSaved() {
        open("alex", "alex-cso-2024", "OPERATION EVALUATION")
        click("+ ADD NEW EVALUATION")
        // Each topic field gets "Solid " plus its lowercased title, so the Leadership topic yields
        // the "Solid leadership" that is awaited below.
        OperationEvaluationTopic.values().forEach { type(it.title, "Solid ${it.title.lowercase()}") }
        click("SAVE EVALUATION")
        await("saved") { shown("Solid leadership") && rows("operationEvaluations").size == 1 }
        // The evaluation is recorded against P-2.
        assertEquals("P-2", rows("operationEvaluations").single().text("personId"))
    }

    @Test
    fun helpOpens() {
        open("alex", "alex-cso-2024", "Help")
        await("help text") { shown("Tickets remain available in Operations.") }
    }

    // Names and types the picked document; its bytes are registered with the resolver.
    class DocumentProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/pdf"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Writes are not supported: insert returns null, and update and delete report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }
}
