/*
 * Covers the training library and the question-answering module, always signed in as one barista
 * account on a fixed 411×891 dp window. Each test signs in on a fresh activity and opens its
 * module from the menu. Posters are recognised by their content descriptions, which join section
 * and title, and switching to AR swaps those descriptions for Arabic ones. Question tests check
 * both the reply shown and the questions the server recorded.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tordavex.cso.staff.MainActivity
import com.tordavex.cso.staff.stub.text
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LearningScreensTest {
    /**
     * Wrapped as the outer rule, so the server outlives the activity.
     */
    private val standIn = StandInServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * Takes a matcher so that a test can wait on content descriptions as well as on text.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    // Signs in as a barista, whose menu holds the library and (with it) FATIMA AI, and opens one.
    private fun open(module: String) {
        // performTextInput appends, which works here because each test starts from an empty form
        // on a new activity.
        compose.onNodeWithText("Log in").performClick()
        compose.onNodeWithText("E-Mail").performTextInput("taylor")
        compose.onNodeWithText("Password").performTextInput("taylor-cso-2024")
        compose.onNodeWithText("SIGN IN").performScrollTo().performClick()
        waitFor(hasText("Taylor Reed"))
        compose.onNodeWithText("⌄").performClick()
        // hasClickAction picks the menu entry over any heading that carries the same text.
        compose.onNode(hasText(module) and hasClickAction()).performScrollTo().performClick()
    }

    @Test
    fun libraryShowsPostersWithTheirImagesInTwoLanguages() {
        open("Learning & Training")
        waitFor(hasContentDescription("Safety. Spills."))
        waitFor(hasContentDescription("Section 2. Espresso shot."))
        compose.onNodeWithText("AR").performClick()
        waitFor(hasContentDescription("السلامة. الانسكابات."))
        waitFor(hasContentDescription("القسم 2. جرعة الإسبريسو."))
    }

    @Test
    fun aPosterOpensLarge() {
        open("Learning & Training")
        waitFor(hasContentDescription("Safety. Spills."))
        compose.onNodeWithText("Spills").performClick()
        // A BACK button is shown only in the large view, so seeing it proves the poster opened.
        compose.onNodeWithText("BACK").assertIsDisplayed()
        // The same description is awaited again, this time for the enlarged image.
        waitFor(hasContentDescription("Safety. Spills."))
        compose.onNodeWithText("BACK").performClick()
        compose.onNodeWithText("Espresso shot").assertExists()
    }

    @Test
    fun aKnowledgeDocumentReads() {
        open("Learning & Training")
        waitFor(hasText("Handling a spill"))
        compose.onNodeWithText("Handling a spill").performScrollTo().performClick()
        compose.onNodeWithText("1. Put the yellow wet-floor sign next to the spill at once.").assertIsDisplayed()
    }

    @Test
    fun fatimaAnswersFromADocumentAndAnEmptyQuestionIsNotSent() {
        open("FATIMA AI")
        // The first press comes with a blank question, so it must not reach the server.
        compose.onNodeWithText("ASK FATIMA").performClick()
        compose.onNodeWithText("Question").performTextInput("How often do we descale the boiler?")
        compose.onNodeWithText("ASK FATIMA").performClick()
        waitFor(hasText("The shift supervisor descales the boiler every Monday."))
        compose.onNodeWithText("Espresso machine cleaning").performScrollTo().assertIsDisplayed()
        // Only the typed question reached the server.
        val asked = standIn.server.db.rows("libraryQuestions").map { it.text("question") }
        assertEquals(listOf("How often do we descale the boiler?"), asked)
    }

    @Test
    fun anEmptyPosterCatalogueCountsAsUnavailableAndTheDocumentsStillShow() {
        // The poster catalogue is replaced with an empty array before sign-in, so the first load
        // already sees it.
        synchronized(standIn.server.db) { standIn.server.db.data["trainingPosters"] = JsonArray(emptyList()) }
        open("Learning & Training")
        waitFor(hasText("Training media catalogue is unavailable."))
        // The documents load independently of the poster catalogue.
        waitFor(hasText("Handling a spill"))
    }

    @Test
    fun fatimaGivesNoAnswerWhenNoApprovedDocumentMatches() {
        open("FATIMA AI")
        compose.onNodeWithText("Question").performTextInput("Parking permits?")
        compose.onNodeWithText("ASK FATIMA").performClick()
        // A question with no matching approved document gets a refusal line instead of an answer.
        waitFor(hasText("No approved source answers this question."))
    }
}
