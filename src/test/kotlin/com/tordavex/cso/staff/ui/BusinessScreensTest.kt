/*
 * Drives the real activity under Robolectric against an in-process server and works every screen
 * through its visible text: sign in on the login form, open a module from the drop-down menu, fill
 * fields, press buttons. The rule chain starts the server before the compose rule launches the
 * activity and stops it after the activity is gone. Tests then check two things: what the screen
 * shows, and what the server's db holds. Screen waits are polled for up to ten seconds and fail
 * with a timeout. Db reads made through rows copy the data while holding the db's lock.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.stub.obj
import com.tordavex.cso.staff.stub.text
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusinessScreensTest {
    /**
     * The outer rule in the chain, so the server is up before the activity starts and is torn down
     * only after it.
     */
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val server get() = standIn.server

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Matches substrings, so a status line that wraps an error code such as
     * branch_and_status_required in longer text still satisfies the wait.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first exact match and scrolls it into view, so a label that also appears further
     * down the screen resolves to the topmost node.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * hasText also matches a field's label, and hasSetTextAction limits the match to editable
     * nodes, so a field is found by its label. There must be exactly one such node, or onNode
     * throws.
     */
    private fun type(label: String, value: String) = compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

    private fun signIn(username: String, password: String) {
        // The welcome screen shows Log in before the form. When the form is already up, there is
        // no such node and the click is skipped.
        if (compose.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty()) compose.onAllNodesWithText("Log in").onFirst().performClick()
        compose.onNodeWithText("E-Mail").performTextReplacement(username)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("SIGN IN").performScrollTo().performClick()
    }

    private fun open(module: String) {
        // The menu button only appears once sign-in has finished, so this wait also covers the
        // login round trip.
        waitFor("⌄")
        compose.onNodeWithText("⌄").performClick()
        click(module)
    }

    private fun signOut() {
        compose.onNodeWithText("⌄").performClick()
        // SIGN OUT sits below the capped menu, outside the small test window.
        compose.onNodeWithText("SIGN OUT").performSemanticsAction(SemanticsActions.OnClick)
        // Waits for either login entry to return, so a following signIn finds its fields.
        compose.waitUntil(10_000) { listOf("Log in", "SIGN IN").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    }

    private fun rows(key: String) = synchronized(server.db) { server.db.rows(key) }

    @Test
    fun aFinanceRecordIsSaved() {
        signIn("alex", "alex-cso-2024")
        open("Finance")
        type("Branch", "Mall")
        listOf("Sales total" to "9100", "Cash total" to "4100", "Card total" to "5000", "Expense total" to "800").forEach { (label, value) -> type(label, value) }
        // Refused for its blank status: what was typed stays for the next try.
        click("SAVE")
        // The branch typed above must survive this refusal. The check on the next line proves the
        // form was not reset.
        waitFor("branch_and_status_required")
        compose.onNode(hasText("Branch") and hasSetTextAction()).assert(hasText("Mall"))
        type("Status", "open")
        click("SAVE")
        waitFor("Finance record saved")
        // After a successful save, the form is cleared.
        compose.onNode(hasText("Branch") and hasSetTextAction()).assert(hasText("Mall").not())
        val saved = rows("finance").last()
        // The typed 9100 comes back from the server as the number text 9100.0.
        assertEquals("Mall" to "9100.0", saved.text("branch") to saved.text("salesTotal"))
        // performScrollTo fails if no node shows the saved figure, so this also asserts that the
        // list shows the new record.
        compose.onAllNodesWithText("9100.0").onFirst().performScrollTo()
    }

    @Test
    fun aMarketingTaskAndSocialSourcesAreSavedAndCollected() {
        signIn("alex", "alex-cso-2024")
        open("Marketing")
        type("Title", "Ramadan reels")
        type("Status", "open")
        click("SAVE")
        waitFor("Marketing task saved")
        assertEquals("Ramadan reels", rows("marketingTasks").last().text("title"))

        // Index 1 picks the second Source URL field. The first keeps whatever value it already
        // holds.
        compose.onAllNodesWithText("Source URL")[1].performScrollTo().performTextReplacement("https://tiktok.com/@caffeine.cafe")
        click("SAVE SOURCES")
        waitFor("Social media sources saved")
        click("COLLECT NOW")
        waitFor("Social Media Engine collection completed")
        // Both sources were read from the platforms: 12840 + 5310 followers.
        waitFor("18150")
    }

    @Test
    fun aiUsageShowsTheMonthsFigures() {
        synchronized(server.db) {
            // Appended before sign-in and stamped with the current time, so the row counts toward
            // this month's figures.
            server.db.append("aiUsage", obj("atMs" to System.currentTimeMillis(), "username" to "alex", "feature" to "FATIMA AI",
                "model" to "cso-small", "inputTokens" to 1234, "outputTokens" to 321, "costUsd" to 0.0456))
        }
        signIn("jdoe", "jdoe-cso-2024")
        open("AI Usage & Costs")
        // The cost shows with all four decimals, unrounded.
        waitFor("0.0456")
        compose.onAllNodesWithText("1234").onFirst().performScrollTo()
    }

    @Test
    fun aBackupIsCreatedDownloadedAndSaved() {
        signIn("jdoe", "jdoe-cso-2024")
        open("Company Backups")
        waitFor("finance")
        click("finance")
        // A month far in the past widens the range, so the finance fixture row FIN-1 falls inside
        // it.
        type("From month", "2000-01")
        click("CREATE BACKUP")
        waitFor("DOWNLOAD")
        click("DOWNLOAD")
        val activity = shadowOf(compose.activity)
        // The picker is launched from the main looper once the download is in, so the wait runs it.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val target = Uri.parse("content://documents/backup.zip")
        val file = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(target, file)
        // The result is delivered on the UI thread because it runs the activity's result callback,
        // which then writes the zip into the registered stream.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target)) }
        waitFor("Company backup saved")
        val entries = ZipInputStream(file.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        // Only the picked collection and the manifest go into the archive.
        assertEquals(setOf("manifest.json", "finance.json"), entries.keys)
        assertTrue(entries.getValue("finance.json").contains("FIN-1"))
    }

    @Test
    fun changedAccessIsWhatTheNextSignInGets() {
        signIn("alex", "alex-cso-2024")
        open("Access Control")
        click("Taylor Reed")
        // The VIEW toggle is found by its content description, since it has no visible text.
        compose.onNodeWithContentDescription("Finance VIEW").performScrollTo().performClick()
        click("SAVE")
        waitFor("Access saved")
        signOut()
        signIn("taylor", "taylor-cso-2024")
        open("Finance")
        // Seeing FIN-1 shows that the fresh session carries the saved Finance view right.
        waitFor("FIN-1")
    }

    @Test
    fun setupRolesAreSaved() {
        signIn("alex", "alex-cso-2024")
        open("Setup")
        type("Role code", "trainer")
        type("New role", "Trainer")
        click("SAVE")
        waitFor("Company roles saved")
        // setupRoles is a JSON object that maps each role code to its display name.
        assertEquals("Trainer", (server.db.data["setupRoles"] as JsonObject).text("trainer"))
    }

    @Test
    fun aFailedSignInIsListedAndClearingEmptiesScreenshotAttempts() {
        signIn("ghost", "nope")
        waitFor("Invalid username or password.")
        signIn("jdoe", "jdoe-cso-2024")
        open("Security")
        // The failed attempt above is listed by username in the Security module.
        waitFor("ghost")
        waitFor("Taylor Reed")
        click("Clear all screenshot attempts?")
        tap("YES")
        waitFor("Screenshot attempts cleared")
        // The listed screenshot attempt disappears from the screen once its row is cleared on the
        // server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Taylor Reed").fetchSemanticsNodes().isEmpty() }
        assertEquals(0, rows("screenshotAttempts").size)
    }

    @Test
    fun aResetPasswordSignsIn() {
        signIn("jdoe", "jdoe-cso-2024")
        open("Passwords")
        waitFor("Taylor Reed")
        click("Taylor Reed")
        type("New password", "short")
        click("SAVE")
        // The server refuses the short password with this code, and the dialog stays open for the
        // second try.
        waitFor("password_too_short")
        type("New password", "taylor-new-2025")
        click("SAVE")
        waitFor("Password updated for taylor")
        signOut()
        signIn("taylor", "taylor-new-2025")
        // Opening a module proves that the new password signed in.
        open("My Roster")
    }

    @Test
    fun aRoleStillHeldCannotBeDropped() {
        signIn("alex", "alex-cso-2024")
        open("Setup")
        // Deleting the first listed role fails because the role is still assigned.
        compose.onAllNodesWithText("Delete")[0].performScrollTo().performClick()
        click("SAVE")
        waitFor("role_in_use")
        // The role count is unchanged after the refusal.
        assertEquals(6, (server.db.data["setupRoles"] as JsonObject).size)
    }

    @Test
    fun aBranchManagerOnlyResetsTheirBranch() {
        signIn("riley", "riley-cso-2024")
        open("Passwords")
        waitFor("Taylor Reed")
        // A person outside the branch manager's branch is not offered at all.
        assertTrue(compose.onAllNodesWithText("Blake Hayes").fetchSemanticsNodes().isEmpty())
    }
}
