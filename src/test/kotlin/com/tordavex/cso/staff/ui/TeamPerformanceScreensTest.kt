/*
 * Exercises the Team Performance module: the monthly board, writing an interview through every
 * guide step, checks made on completion, revision conflicts, comparing two interviews, and
 * exporting a PDF through the document picker. Tests seed interview rows straight into the server
 * db, sign in through open(), then act on the screens and poll the db for what the app sent. The
 * app's requests start from the main looper, so db checks go through waitOnServer, which idles
 * that looper on every poll.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.teamPerformanceGuideV1
import com.tordavex.cso.staff.stub.obj
import com.tordavex.cso.staff.stub.text
import java.io.ByteArrayOutputStream
import java.time.YearMonth
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TeamPerformanceScreensTest {
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server is the outer rule, so it is running before the activity is launched and is
     * stopped after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val db get() = standIn.server.db
    /**
     * The current month on the JVM's default clock; seeded interviews for month are expected on
     * the board's opening month.
     */
    private val month = YearMonth.now()

    /**
     * A substring match, because board rows join several values, such as a score, into one text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Scrolls the node into view first where it stands in a scrolling list, as a user would.
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun open(username: String) {
        // The log-in form can already be open, as after a sign-out, so Log in is clicked only when
        // it is shown.
        if (compose.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Log in").performClick()
        // Replacement rather than input clears any value left from an earlier sign-in in the same
        // test.
        compose.onNodeWithText("E-Mail").performTextReplacement(username)
        compose.onNodeWithText("Password").performTextReplacement("$username-cso-2024")
        tap("SIGN IN")
        waitFor("⌄")
        compose.onNodeWithText("⌄").performClick()
        tap("Team Performance")
        // Waiting for a person's row makes sure the board has loaded before the test acts on it.
        waitFor("Dana Price")
    }

    /**
     * Adds an interview for person P-4. The id's last digit gives both the sequence number and the
     * day of the month: TPI-2 gets sequence 2 on day 2. revision defaults to 3, and each answer
     * becomes a stepKey and text object.
     */
    private fun seed(id: String, month: YearMonth, status: String, score: Int? = null, revision: Int = 3, answers: Map<String, String> = emptyMap()) =
        synchronized(db) {
            db.append("teamPerformanceInterviews", obj(
                "id" to id, "personId" to "P-4", "monthKey" to month.toString(), "sequenceNumber" to id.last().digitToInt(),
                "interviewDate" to month.atDay(id.last().digitToInt()).toString(), "evaluatorId" to "blake", "evaluatorName" to "Blake Hayes",
                "status" to status, "scorePercent" to score, "revision" to revision,
                "answers" to JsonArray(answers.map { (step, text) -> obj("stepKey" to step, "text" to text) }),
            ))
        }

    // The app's next request starts from the main looper, which the wait has to run as well.
    private fun waitOnServer(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); synchronized(db) { check() } }

    /**
     * Reads one interview row under the lock; first throws if no row has that id.
     */
    private fun stored(id: String): JsonObject = synchronized(db) { db.rows("teamPerformanceInterviews").first { it.text("id") == id } }

    @Test
    fun theBoardForThisMonthAndThePrevious() {
        // Two completed interviews, one this month and one the month before, told apart by their
        // scores.
        seed("TPI-1", month, "completed", score = 80)
        seed("TPI-2", month.minusMonths(1), "completed", score = 60)
        open("alex")
        waitFor("80%")
        compose.onNodeWithText("60%").assertDoesNotExist()
        compose.onNodeWithContentDescription("Previous month").performClick()
        waitFor("60%")
        // The month heading shows the previous month in YearMonth's text form.
        compose.onNodeWithText(month.minusMonths(1).toString()).assertExists()
        compose.onNodeWithText("80%").assertDoesNotExist()
    }

    @Test
    fun aNewInterviewIsFilledSavedAsDraftAndCompleted() {
        open("blake")
        tap("Dana Price")
        tap("+ NEW INTERVIEW")
        tap("START")
        waitFor("Interview context")
        tap("NEXT")
        // The second step has only one text field, so a single-node match finds it.
        compose.onNode(hasSetTextAction()).performTextInput("Helps every shift")
        tap("SAVE")
        // After this first draft save the single stored row reaches revision 2; waiting on that
        // value confirms that the save landed.
        waitOnServer { db.rows("teamPerformanceInterviews").singleOrNull()?.text("revision") == "2" }
        // !! is safe here because the wait above made sure exactly one row exists.
        val id = db.rows("teamPerformanceInterviews").single().text("id")!!
        // drop(2) skips the context page and the step already answered; each later step is reached
        // with NEXT and confirmed by its title.
        teamPerformanceGuideV1.drop(2).forEach { step ->
            tap("NEXT")
            waitFor(step.title)
            // Choice steps are answered YES; text steps that are not required are left empty.
            if (step.answerKind == "choice") tap("YES")
            // The page left behind keeps its focused field composed off screen, so the current one is the last.
            if (step.answerKind == "text" && step.required) compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("${step.title} noted")
        }
        tap("COMPLETE")
        // Completion is confirmed on the server before the board is checked.
        waitOnServer { stored(id).text("status") == "completed" }
        waitFor("COMPLETED · 100%")
        // The answer typed on the first page is still stored after all the later saves.
        assertEquals("Helps every shift", (stored(id)["answers"] as JsonArray).map { it as JsonObject }.first { it.text("stepKey") == "personal.team_player" }.text("text"))
    }

    @Test
    fun completingWithARequiredStepOpenJumpsToIt() {
        seed("TPI-1", month, "draft", answers = mapOf("personal.team_player" to "Helps every shift"))
        open("blake")
        tap("Dana Price")
        tap("DETAILS")
        waitFor("Interview context")
        tap("EDIT")
        // size - 1 NEXT taps reach the last step without answering any of the required ones on the
        // way.
        repeat(teamPerformanceGuideV1.size - 1) { tap("NEXT") }
        tap("COMPLETE")
        waitFor("Answer every required step before completing.")
        // COMPLETE jumps back to step 3 of 13, the first required step this seed leaves empty.
        waitFor("3 / 13 · FEEDBACK")
        // The refused completion leaves the stored interview a draft.
        assertEquals("draft", stored("TPI-1").text("status"))
    }

    @Test
    fun aSaveOnAStaleRevisionShowsTheConflict() {
        seed("TPI-1", month, "draft", answers = mapOf("personal.team_player" to "Server text"))
        open("blake")
        tap("Dana Price")
        tap("DETAILS")
        waitFor("Interview context")
        tap("EDIT")
        tap("NEXT")
        compose.onNode(hasSetTextAction()).performTextInput("Local ")
        // Another manager saves the same draft meanwhile.
        synchronized(db) {
            // Sets the only row to revision 4, one past the seeded 3 the app loaded, so the app's
            // next save carries an outdated revision.
            val row = stored("TPI-1")
            db.data["teamPerformanceInterviews"] = JsonArray(listOf(JsonObject(row + obj("revision" to 4))))
        }
        tap("SAVE")
        waitFor("This draft changed on the server.")
        // Choosing reload drops the local text and loads the server's copy.
        tap("RELOAD SERVER AND DISCARD LOCAL EDITS")
        // The conflict prompt has to close before the reloaded text is checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("RELOAD SERVER AND DISCARD LOCAL EDITS").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Server text").assertExists()
        // The server row keeps revision 4; the stale save did not overwrite it.
        assertEquals("4", stored("TPI-1").text("revision"))
    }

    private fun compareDanasTwoInterviews() {
        tap("Dana Price")
        waitFor("DETAILS")
        // The first two toggles pick the two interviews shown for the person.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        tap("COMPARE")
    }

    @Test
    fun twoInterviewsAreComparedAndAConclusionSaved() {
        seed("TPI-1", month, "completed", score = 80, answers = mapOf("personal.team_player" to "Fast at the bar"))
        seed("TPI-2", month, "completed", score = 60, answers = mapOf("personal.team_player" to "Calm with guests"))
        open("alex")
        compareDanasTwoInterviews()
        waitFor("Fast at the bar")
        compose.onNodeWithText("Calm with guests").assertExists()
        // The first text field on the comparison is the conclusion editor.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Steady all month")
        // Leaving with unsaved conclusion text asks first.
        compose.onNodeWithContentDescription("Close comparison").performClick()
        // KEEP EDITING closes the prompt with the typed text still in place, so SAVE can store it.
        tap("KEEP EDITING")
        tap("SAVE")
        // The saved conclusion is shown with its author and r1, its first revision.
        waitFor("Alex Morgan · r1")
        val saved = synchronized(db) { db.rows("teamPerformanceConclusions").single() }
        assertEquals("Steady all month", saved.text("text"))
        // The conclusion is stored against the step that both compared answers belong to.
        assertEquals("personal.team_player", saved.text("stepKey"))

        // A manager reads the CEO's conclusion and gets no editor for it.
        compose.onNodeWithText("⌄").performClick()
        // Invokes the row's click action directly instead of a touch gesture.
        compose.onNodeWithText("SIGN OUT").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("SIGN IN")
        open("casey")
        compareDanasTwoInterviews()
        waitFor("Steady all month")
        // The second account sees the conclusion text but gets no text field for it.
        compose.onAllNodes(hasSetTextAction()).assertCountEquals(0)
    }

    @Test
    fun theReportIsExportedAndSavedThroughThePicker() {
        open("alex")
        tap("EXPORT")
        compose.onNodeWithText("PDF - printable employee cards").performClick()
        waitFor("Team Performance report is ready")
        tap("SAVE FILE")
        val activity = shadowOf(compose.activity)
        // Polls until Robolectric has recorded the picker launch started for a result.
        compose.waitUntil(10_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = Uri.parse("content://documents/team-performance.pdf")
        val file = ByteArrayOutputStream()
        // Registers a byte sink for the chosen URI, so whatever the app writes there lands in
        // file.
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, file)
        // Returns RESULT_OK with the target URI, as the document picker would.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor("Report saved")
        val pdf = file.toByteArray().decodeToString()
        // Decoding the bytes as text only checks the PDF header and that the name appears as plain
        // text in the file.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Dana Price"))
    }
}
