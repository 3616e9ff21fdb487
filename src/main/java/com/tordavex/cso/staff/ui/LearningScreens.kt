/*
 * Shows the library of training posters and knowledge documents, a full view of one poster or one
 * document, the question screen for the knowledge assistant, a line-by-line markdown renderer and
 * an image loader. LibraryScreen keeps which poster or document is open in remembered state. When
 * one is set, it renders PosterView or DocumentView instead of the list, and BACK clears that
 * state. List data comes from CsoUiState and the modules JSON, and a LaunchedEffect keyed on the
 * language asks the view model to load it. TrainingMediaImage requests each bitmap from the view
 * model inside produceState and keeps a sized, empty slot until an outcome exists.
 */
package com.tordavex.cso.staff.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.TrainingMediaAsset
import com.tordavex.cso.staff.data.TrainingMediaPoster
import com.tordavex.cso.staff.data.languageEntry
import com.tordavex.cso.staff.data.moduleDefinition
import com.tordavex.cso.staff.ui.theme.CsoActionBlue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// The library shows the training posters and the approved knowledge documents; a poster or a
// document opens in place of the list, and BACK returns to it.
@Composable
fun LibraryScreen(modules: JsonObject, state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The language keys the loading effect below, so changing it restarts the effect and refetches
    // both the manifest and the documents.
    val language = state.language
    // The server words poster titles in the language asked for, so the manifest is fetched again
    // (force) on every visit and change of language; cached images survive an unchanged revision.
    LaunchedEffect(language) {
        vm.loadTrainingMediaManifest(language, force = true)
        // Documents are fetched under the same key as the manifest, so a language change refreshes
        // both lists together.
        vm.loadLibraryDocuments(language)
    }
    // Plain remember, not rememberSaveable: the open poster or document is lost when the
    // composition is recreated, and the list shows again.
    val openPoster = remember { mutableStateOf<TrainingMediaPoster?>(null) }
    val openDocument = remember { mutableStateOf<JsonObject?>(null) }
    // Returning early leaves the list out of the composition entirely. The poster is checked
    // first, so if both were set, the poster view wins.
    openPoster.value?.let { poster ->
        PosterView(poster, language, vm, modifier) { openPoster.value = null }
        return
    }
    // Only reached when no poster is open. Clearing the document in onBack makes the next
    // composition fall through to the list.
    openDocument.value?.let { document ->
        DocumentView(document, language, modifier) { openDocument.value = null }
        return
    }
    // With no manifest yet, or no posters in it, the poster row is skipped instead of shown empty.
    val posters = state.trainingMediaManifest?.posters.orEmpty()
    // Null until the documents of this session have loaded.
    val documents = (modules["library"] as? JsonArray)?.mapNotNull { it as? JsonObject }
    ScreenList(moduleDefinition("LIBRARY").title, "Approved text procedures from Caffeine Learning MCP", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The error card sits above the posters, so posters already in state still show after
            // a later manifest failure.
            state.trainingMediaError?.let { EmptyCard(it) }
            if (posters.isNotEmpty()) {
                // One item renderer serves the whole row. Items are keyed by poster id, so ids
                // must be unique within the list, as LazyRow keys must be.
                val item = TrainingPosterGridItem(posters, { openPoster.value = it }, language, vm)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        posters.size,
                        TrainingPosterGridKey({ it.id }, posters),
                        TrainingPosterGridContentType(TrainingPosterGridNullContentType, posters),
                    ) { item(this, it) }
                }
            }
            // The heading is shown in every loading state, so the documents area never jumps above
            // the posters.
            Text(csoCopy("KNOWLEDGE BASE", language), fontWeight = FontWeight.Black)
            // The order matters: the null check must come first, because isEmpty cannot be called
            // on a null list.
            when {
                documents == null -> EmptyCard("Loading approved knowledge documents…")
                documents.isEmpty() -> EmptyCard("No records.")
                else -> documents.forEach { document -> DocumentCard(document) { openDocument.value = document } }
            }
        }
    }
}

/**
 * The whole card is the tap target. A document without a title shows an empty title but can still
 * be opened.
 */
@Composable
private fun DocumentCard(document: JsonObject, onOpen: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onOpen), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title take the remaining width, so the OPEN label stays at the
            // right edge even with a long title.
            Text(document.text("title").orEmpty(), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            Text(csoText("OPEN"), color = CsoActionBlue, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Takes the full-size asset from the poster's entry for the current language. With no entry, a
 * null asset reaches TrainingMediaImage, which then shows its cannot-be-decoded message.
 */
@Composable
private fun PosterView(poster: TrainingMediaPoster, language: String, vm: CsoViewModel, modifier: Modifier, onBack: () -> Unit) {
    val full = poster.languageEntry(language)?.full
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onBack) { Text(csoText("BACK"), fontWeight = FontWeight.Black) }
        Text(displaySection(poster, language), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Black)
        Text(displayTitle(poster, language), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        // The slot takes the image's own proportions before it loads, so the page does not jump.
        val ratio = full?.let { it.width.toFloat() / it.height }?.takeIf { it > 0f } ?: 0.74f
        // The image is requested at most 1600 on its longest side, and its description reads the
        // section and then the title, each ending with a full stop.
        TrainingMediaImage(
            full, 1600, displaySection(poster, language) + ". " + displayTitle(poster, language) + ".",
            ContentScale.Fit, Modifier.fillMaxWidth().aspectRatio(ratio), language, vm
        )
    }
}

/**
 * The document text is split into lines, and each line becomes its own lazy item rendered by
 * KnowledgeDocumentLine. The BACK button and the approval date sit together in a single header
 * item above them.
 */
@Composable
private fun DocumentView(document: JsonObject, language: String, modifier: Modifier, onBack: () -> Unit) {
    val lines = document.text("text").orEmpty().lines()
    val line = KnowledgeDocumentLine(lines)
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        item {
            Column {
                TextButton(onBack) { Text(csoCopy("BACK", language), fontWeight = FontWeight.Black) }
                // The approval row appears only when the document carries approvedAt.
                document.text("approvedAt")?.let { KeyValueRow("Approved", it) }
            }
        }
        // Lines have no keys, so items are identified by position. That is enough because the text
        // does not change while the view is open.
        items(lines.size, contentType = KnowledgeDocumentContentType(KnowledgeDocumentNullContentType, lines)) { line(this, it) }
    }
}

// FATIMA AI answers a question from the approved knowledge documents; the view model drops a blank
// question before anything is sent.
@Composable
fun FatimaScreen(state: CsoUiState, vm: CsoViewModel, modifier: Modifier) {
    // The question survives configuration changes through rememberSaveable and is not cleared
    // after asking, so it can be edited and asked again.
    val language = state.language
    val question = rememberSaveable { mutableStateOf("") }
    ScreenList("FATIMA AI", "Approved Caffeine knowledge assistant", modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(csoCopy("Ask a company question. Fatima answers only from approved Caffeine Learning & Training sources.", language))
            OutlinedTextField(
                question.value, { question.value = it }, Modifier.fillMaxWidth(), minLines = 2,
                label = { Text(csoText(language, "Question", "Вопрос", "السؤال")) },
            )
            // The trimmed text is sent. The button is disabled while state.loading is true, so a
            // second request cannot start during one.
            Button({ vm.askLibraryQuestion(question.value.trim()) }, Modifier.fillMaxWidth(), enabled = !state.loading, shape = RoundedCornerShape(6.dp)) {
                Text(csoText(language, "ASK FATIMA", "СПРОСИТЬ ФАТИМУ", "اسأل فاطمة"), fontWeight = FontWeight.Black)
            }
            // The answer comes from view model state, not from this screen, so it stays visible
            // while the next question is typed.
            state.libraryAnswer?.let { FatimaAnswer(it, language) }
        }
    }
}

/**
 * Sources without a title, or entries that are not objects, are left out. The remaining titles are
 * joined with commas.
 */
@Composable
private fun FatimaAnswer(answer: JsonObject, language: String) {
    val text = answer.text("text").orEmpty()
    val sources = (answer["sources"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.text("title") }.orEmpty()
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The asked question is echoed from the answer object, so the shown answer stays tied
            // to its own question even after the text field changes.
            answer.text("question")?.let { Text(it, color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.SemiBold) }
            // Fatima may only quote approved sources, so with none that match there is no answer.
            if (text.isBlank()) {
                Text(csoText(language, "No approved source answers this question.", "Ни один утверждённый источник не отвечает на этот вопрос.", "لا يجيب أي مصدر معتمد عن هذا السؤال."))
            } else {
                // Each line of the answer is rendered on its own through MarkdownLine.
                text.lines().forEach { MarkdownLine(it) }
            }
            // With no titled sources, the Source row is omitted.
            if (sources.isNotEmpty()) KeyValueRow("Source", sources.joinToString(", "))
        }
    }
}

// Approved documents are markdown; a line is a heading, a list item or plain text.
@Composable
internal fun MarkdownLine(line: String) {
    // Trimming first means indented list items and headings are recognised, and a line of only
    // spaces becomes a spacer.
    val text = line.trim()
    when {
        text.isEmpty() -> Spacer(Modifier.height(6.dp))
        // Every leading hash is removed. "# Intro" becomes "Intro" in titleLarge, while "## Steps"
        // and "### Detail" both use titleMedium.
        text.startsWith("#") -> Text(
            text.trimStart('#').trim(), fontWeight = FontWeight.Black,
            style = if (text.startsWith("##")) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
        )
        // "- Check stock" becomes "• Check stock". "-Check" without a space is not a list item and
        // stays plain text.
        text.startsWith("- ") || text.startsWith("* ") -> Text("• " + text.drop(2))
        else -> Text(text)
    }
}

// Images load through the view model's bounded cache; until one is there its slot keeps its size,
// and an image that cannot be fetched or decoded (or a poster without one) says so.
@Composable
internal fun TrainingMediaImage(
    asset: TrainingMediaAsset?, maxDim: Int, contentDescription: String, contentScale: ContentScale,
    modifier: Modifier, language: String, viewModel: CsoViewModel,
) {
    // A null value means the load has not finished. The producer restarts whenever the asset or
    // the size changes.
    val result by produceState<Result<Bitmap?>?>(null, asset, maxDim) {
        value = try {
            Result.success(asset?.let { viewModel.trainingMediaBitmap(it, maxDim) })
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
    // getOrNull returns null both for a failure and for a success with no bitmap (no asset). Both
    // take the placeholder branch.
    val bitmap = result?.getOrNull()
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription, modifier, contentScale = contentScale)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
            // While loading, the box is empty but keeps its size. Once an outcome exists without a
            // bitmap, the message appears.
            if (result != null) Text(csoCopy("Image cannot be decoded.", language), style = MaterialTheme.typography.labelSmall)
        }
    }
}

// The manifest words the section label and title in the language it was fetched for; a poster
// without a label is named by its section number.
internal fun displaySection(poster: TrainingMediaPoster, language: String): String =
    poster.sectionLabel?.takeIf { it.isNotBlank() }
        ?: csoText(language, "Section ${poster.section}", "Раздел ${poster.section}", "القسم ${poster.section}")

/**
 * The manifest title is passed through csoCopy with the current language before display.
 */
internal fun displayTitle(poster: TrainingMediaPoster, language: String): String = csoCopy(poster.title, language)
