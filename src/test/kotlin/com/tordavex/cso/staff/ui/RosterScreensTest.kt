/*
 * Drives the roster, shift setup and fines screens of MainActivity end to end, signing in through
 * the UI and then checking both what the screens show and what rows the server's db holds. The
 * rule chain starts StandInServer before the activity launches, so each test begins signed out
 * against freshly seeded data. open() has to run first in every test, because it performs the
 * log-in and picks the module from the header menu. Every direct read or edit of db is wrapped in
 * synchronized(db), since the app's requests can reach the same data while the test thread looks
 * at it.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.stub.obj
import com.tordavex.cso.staff.stub.text
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RosterScreensTest {
    /**
     * Kept as a field so that db can reach its server; the rule chain below runs its before() and
     * after().
     */
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * outerRule(standIn) around compose: the server is up and its address published before the
     * activity starts, and it is shut down only after the activity rule has finished. In the
     * reverse order MainActivity would launch without the server's address.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Roster item ids and fine months in these tests are built from this date, so lookups for
     * today's roster all use one day taken in a fixed zone.
     */
    private val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
    /**
     * A getter rather than a stored value: server is lateinit and is assigned only when the rule's
     * before() runs, after this class has been constructed, so a stored val would throw.
     */
    private val db get() = standIn.server.db

    /**
     * Polls for up to 10 s until at least one node shows exactly this text; it follows every step
     * that depends on a server reply.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Types the password derived from the username, then waits for the ⌄ menu toggle, which only
     * appears once the shell is shown, before picking the module. onFirst takes the first node
     * when the module label matches several.
     */
    private fun open(username: String, module: String) {
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("E-Mail").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput("$username-cso-2024")
        compose.onNodeWithText("SIGN IN").performScrollTo().performClick()
        waitForText("⌄")
        compose.onNodeWithText("⌄").performClick()
        compose.onAllNodesWithText(module).onFirst().performScrollTo().performClick()
    }

    /**
     * Clicks the last of several matching nodes, scrolling it into view first.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    // Dialog rows do not scroll.
    private fun press(text: String) = compose.onAllNodesWithText(text).onLast().performClick()

    /**
     * Finds the roster row whose id RosterKey.itemId builds from the person, today and the shift
     * id, and returns its value text. It returns null when no such row exists, which is what a
     * refused save has to leave behind.
     */
    private fun rosterValue(personId: String, shiftId: String): String? = synchronized(db) {
        db.rows("roster").firstOrNull { it.text("id") == RosterKey.itemId(personId, today, shiftId) }?.text("value")
    }

    /**
     * Dates the fine on day 5 of the given month and takes the next F id, so the fine falls inside
     * that month whatever day the test runs.
     */
    private fun addFine(personId: String, month: YearMonth, reason: String, dsc: Number) = synchronized(db) {
        db.append("fines", obj("id" to db.nextId("F"), "personId" to personId, "date" to "${month.atDay(5)}", "reason" to reason, "dsc" to dsc))
    }

    @Test
    fun plannerAssignsAShiftThatTheNextReadShows() {
        open("dana", "Shift Planner")
        waitForText("Taylor Reed")
        click("Taylor Reed")
        press("Morning · 08:00–16:00")
        press("Done")
        // Edits stay local until SAVE; this banner shows that nothing has been sent yet.
        compose.onNodeWithText("Unsaved changes — press SAVE once when the board is ready.").assertExists()
        click("SAVE")
        waitForText("Shift plan saved")
        // The server stores the shift's time range as the value for person P-8 on shift S-1 today.
        assertEquals("08:00–16:00", rosterValue("P-8", "S-1"))
        // REFRESH reads the board again, and Morning is still shown afterwards.
        click("REFRESH")
        compose.onNodeWithText("Morning").assertExists()
    }

    @Test
    fun plannerIsReadOnlyWithoutRosterEditRights() {
        open("casey", "Shift Planner")
        waitForText("Taylor Reed")
        // No empty "Tap to add" cell means the board offers no slot to edit for this account.
        compose.onAllNodesWithText("Tap to add").assertCountEquals(0)
        click("Taylor Reed")
        compose.onNodeWithText("Done").assertDoesNotExist()
    }

    @Test
    fun refusedRosterSaveKeepsTheEditsPendingAndTheServerUnchanged() {
        open("dana", "Shift Planner")
        waitForText("Taylor Reed")
        click("Taylor Reed")
        press("Morning · 08:00–16:00")
        press("Done")
        // Dropping shift S-1 from the server after the local edit makes the save refer to a shift
        // the server no longer knows, so the server refuses it.
        synchronized(db) { db.data["shifts"] = JsonArray(db.rows("shifts").filter { it.text("id") != "S-1" }) }
        click("SAVE")
        waitForText("unknown_shift")
        // After the refusal the banner stays and no roster row is written.
        compose.onNodeWithText("Unsaved changes — press SAVE once when the board is ready.").assertExists()
        assertEquals(null, rosterValue("P-8", "S-1"))
    }

    @Test
    fun rosterBoardAssignsAShiftAndOvertime() {
        open("dana", "ROSTER BOARD")
        waitForText("Alex Morgan")
        // The first empty cell is the one whose values are read back for P-1 below.
        compose.onAllNodesWithText("Tap to add").onFirst().performClick()
        press("Evening · 16:00–00:00")
        press("Done")
        click("+ OVERTIME")
        press("+2h")
        press("Done")
        click("SAVE")
        waitForText("Shift plan saved")
        compose.onNodeWithText("+2h").assertExists()
        assertEquals("16:00–00:00", rosterValue("P-1", "S-2"))
        // Overtime is stored as its own roster item under the OVERTIME key, with the hours as its
        // value: +2h is stored as 2.
        assertEquals("2", rosterValue("P-1", "OVERTIME"))
    }

    @Test
    fun myRosterShowsOnlyTheSignedInPersonsDays() {
        open("taylor", "My Roster")
        waitForText("2026-11-02")
        compose.onNodeWithText("Morning · 08:00–16:00").assertExists()
        compose.onNodeWithText("Off").assertExists()
        // Only the signed-in person's days are listed, so an evening assignment must not appear.
        compose.onNodeWithText("Evening · 16:00–00:00").assertDoesNotExist()
    }

    @Test
    fun shiftDefinitionIsAdded() {
        open("blake", "Shifts Setup")
        waitForText("NEW SHIFT")
        // Matching the label together with a set-text action picks the input field rather than
        // plain text showing the same words; onLast takes the form's copy.
        fun field(label: String) = compose.onAllNodes(hasText(label) and hasSetTextAction()).onLast()
        field("Name").performTextInput("Late")
        field("Required arrival").performTextInput("11:45")
        field("Start (HH:mm)").performTextInput("12:00")
        field("End (HH:mm)").performTextInput("20:00")
        click("SAVE")
        waitForText("Shift saved")
        val saved = synchronized(db) { db.rows("shifts").single { it.text("name") == "Late" } }
        // Start and end are joined into one time range, and the required arrival is stored as the
        // note.
        assertEquals("12:00–20:00", saved.text("time"))
        assertEquals("11:45", saved.text("note"))
        // The exact count of editable Name fields pins how many shift rows and forms are on screen
        // after the save.
        assertEquals(4, compose.onAllNodes(hasText("Name") and hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun shiftReportTotalsEachPersonsPlannedTime() {
        open("blake", "SHIFT REPORT")
        waitForText("Taylor Reed")
        compose.onNodeWithText("Dana Price").assertExists()
        // Exactly two people have an 8h total on the report.
        assertEquals(2, compose.onAllNodesWithText("8h").fetchSemanticsNodes().size)
    }

    @Test
    fun finesForAMonthAndForTheMonthBefore() {
        val month = YearMonth.from(today)
        addFine("P-4", month, "Late 31 minutes", 1)
        addFine("P-8", month.minusMonths(1), "Late 17 minutes", 0.5)
        open("blake", "FINES")
        // Fines are listed as "reason · amount DSC"; an amount of 1 shows without decimals and 0.5
        // as 0.5.
        waitForText("Late 31 minutes · 1 DSC")
        click("Previous month")
        waitForText("Late 17 minutes · 0.5 DSC")
        // Previous month swaps the list to the month before, so the current month's fine is gone.
        compose.onNodeWithText("Late 31 minutes · 1 DSC").assertDoesNotExist()
    }

    @Test
    fun dscRuleIsSavedAndReadBack() {
        open("blake", "FINES")
        waitForText("15 minutes late = 0.5 DSC")
        // The node that both shows the rule line and accepts text input is the rule's amount
        // field; replacement makes 0.75 its whole content.
        compose.onNode(hasText("15 minutes late = 0.5 DSC") and hasSetTextAction()).performTextReplacement("0.75")
        click("SAVE")
        waitForText("DSC rules saved")
        compose.onNodeWithText("15 minutes late = 0.75 DSC").assertExists()
        // The late15 entry of dscRules holds the saved amount as text.
        assertEquals("0.75", synchronized(db) { (db.data["dscRules"] as JsonObject).text("late15") })
    }

    @Test
    fun myFinesShowOnlyTheSignedInPerson() {
        val month = YearMonth.from(today)
        // Two fines in the same month for different people; the signed-in person (P-8) must see
        // only the first.
        addFine("P-8", month, "Late 12 minutes", 0.5)
        addFine("P-4", month, "Late 40 minutes", 1)
        open("taylor", "My Fines")
        waitForText("Late 12 minutes · 0.5 DSC")
        compose.onNodeWithText("Late 40 minutes · 1 DSC").assertDoesNotExist()
        // The DSC rules are shown on the personal fines screen as well.
        compose.onNodeWithText("15 minutes late = 0.5 DSC").assertExists()
    }
}
