/*
 * Generates the payroll report for the previous month from seeded roster and attendance rows, then
 * checks the validation list, the salary-cut detail and the three export formats. The fixture
 * month and all event times are built in the Cairo zone. Exports run through the document picker:
 * the test catches the launched intent, answers it with a content URI backed by an in-memory
 * stream, and reads the app's pending export from the activity's ViewModel. Tests wait on that
 * ViewModel state to tell when a save or cancel has finished.
 */
package com.tordavex.cso.staff.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.data.CsoViewModel
import java.io.ByteArrayOutputStream
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PayrollScreenTest {
    /**
     * The outer rule keeps the server running for the whole life of the activity.
     */
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val cairo = ZoneId.of("Africa/Cairo")
    /**
     * Both the month and the epoch times of the events are computed in this zone, so day N at
     * 08:32 is the same wall-clock moment in each.
     */
    private val month = YearMonth.now(cairo).minusMonths(1)

    /**
     * For example, at(1, 8, 32) gives the epoch milliseconds of 08:32 Cairo time on the first day
     * of last month.
     */
    private fun at(day: Int, hour: Int, minute: Int) = month.atDay(day).atTime(hour, minute).atZone(cairo).toInstant().toEpochMilli()

    // Last month Taylor came 32 and 16 minutes late, missed one planned shift and had a day off.
    @Before
    fun payrollData() = synchronized(standIn.server.db) {
        // Parses the JSON text; the cast throws if the text is not an array.
        fun rows(text: String) = Json.parseToJsonElement(text) as JsonArray
        fun shift(day: Int, id: String, value: String) =
            """{"id":"R-$day","personId":"P-8","date":"${month.atDay(day)}","shiftId":"$id","value":"$value"}"""
        // This replaces the whole roster. Day 3 is OFF, so its lack of events raises no issue.
        standIn.server.db.data["roster"] = rows("[" + listOf(
            shift(1, "S-1", "08:00–16:00"), shift(2, "S-1", "08:00–16:00"), shift(3, "OFF", "OFF"), shift(4, "S-1", "08:00–16:00"),
        ).joinToString(",") + "]")
        // The check-ins at 08:32 and 08:16 against the 08:00 start produce the 32 and 16 minutes
        // of lateness.
        standIn.server.db.data["attendanceEvents"] = rows("""[
            {"id":"E1","personId":"P-8","action":"check_in","occurredAtMs":${at(1, 8, 32)}},
            {"id":"E2","personId":"P-8","action":"check_out","occurredAtMs":${at(1, 16, 0)}},
            {"id":"E3","personId":"P-8","action":"check_in","occurredAtMs":${at(4, 8, 16)}},
            {"id":"E4","personId":"P-8","action":"check_out","occurredAtMs":${at(4, 16, 0)}}]""")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Items of a lazy list off screen are not in the semantics tree, so the one node exposing
     * scroll-to-index is scrolled until the wanted item has been composed.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * The ViewModel is scoped to the activity, so this is the same instance the screen uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[CsoViewModel::class.java]

    private fun openLastMonthsReport() {
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("E-Mail").performTextInput("alex")
        compose.onNodeWithText("Password").performTextInput("alex-cso-2024")
        compose.onNodeWithText("SIGN IN").performScrollTo().performClick()
        waitForText("Alex Morgan")
        compose.onNodeWithText("⌄").performClick()
        compose.onNodeWithText("Payroll Report").performScrollTo().performClick()
        // One step back lands on the month that the fixtures fill.
        compose.onNodeWithContentDescription("Previous month").performClick()
        compose.onNodeWithText("GENERATE").performClick()
        waitForText("EXPORT THIS GENERATION")
    }

    /**
     * Consumes the launched picker request from the shadow's queue, so a later export sees its own
     * request rather than this one.
     */
    private fun export(label: String): Intent {
        scrollTo("EXPORT THIS GENERATION")
        compose.onNodeWithText(label).performClick()
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        return shadowOf(compose.activity).nextStartedActivityForResult.intent
    }

    @Test
    fun generateAMonthAndSeeAnotherMonthEmptyUntilGenerated() {
        openLastMonthsReport()
        compose.onNodeWithText("Employees: 1").assertExists()
        scrollTo("Taylor Reed")
        scrollTo("VALIDATION — INVALID")
        // Day 2 had a planned S-1 shift and no events, so it is reported as an absence.
        compose.onNodeWithText("• Taylor Reed · ${month.atDay(2)} · S-1: Absence without a decision").assertExists()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("Next month"))
        compose.onNodeWithContentDescription("Next month").performClick()
        waitForText("Press GENERATE to reload HR, roster, effective attendance, corrections and DSC overrides from the server.")
        // Changing month drops the generated figures until GENERATE is pressed again.
        compose.onNodeWithText("Employees: 1").assertDoesNotExist()
    }

    @Test
    fun aSalaryCutOpensItsDetail() {
        openLastMonthsReport()
        // The 0.5 cell opens the cut for the 16-minute late day.
        scrollTo("0.5")
        compose.onNodeWithText("0.5").performClick()
        compose.onNodeWithText("DAILY SALARY CUT").assertExists()
        compose.onNodeWithText("Late 16 minutes").assertExists()
        compose.onNodeWithText("CLOSE").performClick()
        compose.onNodeWithText("DAILY SALARY CUT").assertDoesNotExist()
    }

    @Test
    fun csvExportIsSavedThroughTheDocumentPicker() {
        openLastMonthsReport()
        val request = export("CSV")
        assertEquals("CSO_Payroll_$month.csv", request.getStringExtra(Intent.EXTRA_TITLE))
        val file = Uri.parse("content://cso.test/payroll.csv")
        val saved = ByteArrayOutputStream()
        shadowOf(compose.activity.contentResolver).registerOutputStream(file, saved)
        shadowOf(compose.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file))
        // Waits for two things: bytes in the stream, and the model clearing its pending export,
        // which together mark the write as finished.
        compose.waitUntil(10_000) { saved.size() > 0 && model.state.value.payrollExport == null }
        val csv = saved.toString(Charsets.UTF_8.name())
        // Fields are quoted in the CSV. The message argument prints the whole file if the row is
        // missing.
        assertTrue(csv, csv.contains("\"Taylor Reed\",\"P-8\",\"1440\""))
        waitForText("Payroll Report export saved")
    }

    @Test
    fun pdfAndExcelExportsAndACancelledSaveEndsTheExport() {
        openLastMonthsReport()
        // Each format is checked by its leading bytes: a PDF starts with %PDF and an Excel
        // workbook, being a zip, with PK.
        for ((label, magic) in listOf("PDF" to "%PDF", "EXCEL" to "PK")) {
            val request = export(label)
            val document = model.state.value.payrollExport!!
            // ISO_8859_1 maps each byte to one character, so the prefix compares byte for byte.
            assertEquals(magic, String(document.bytes.copyOf(magic.length), Charsets.ISO_8859_1))
            shadowOf(compose.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
            // A cancelled save must also clear the pending export, or the next loop round would
            // read a stale document.
            compose.waitUntil(10_000) { model.state.value.payrollExport == null }
        }
        // Once the loop is done, no export is left marked as loading.
        assertNull(model.state.value.payrollExportLoadingFormat)
    }
}
