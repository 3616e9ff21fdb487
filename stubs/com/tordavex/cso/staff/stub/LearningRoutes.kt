// Stand-in for the CSO server's learning area (training-poster manifest and images, approved knowledge
// documents, the Fatima library question), used by the tests and the start. No AI service is rebuilt:
// an answer is the approved document lines that share the most words with the question.
package com.tordavex.cso.staff.stub

import com.tordavex.cso.staff.data.LibraryQuestionRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class LearningRoutes(private val db: StubDb) : StubRoutes {
    private val decoder = Json { ignoreUnknownKeys = true }
    private val generatedAt = Instant.now().toString()

    // The seed names one colour per poster and language; each becomes a thumbnail and a full-size
    // solid PNG, drawn once here so the manifest can carry their real sha256 and size.
    private val images: Map<String, ByteArray> = db.rows("trainingPosters").flatMap { poster ->
        (poster["colors"] as JsonObject).flatMap { (language, color) ->
            SIZES.map { (kind, width, height) -> fileName(poster, language, kind) to png(color.jsonPrimitive.content, width, height) }
        }
    }.toMap()

    override fun handle(call: StubCall): MockResponse? = when {
        call.method == "GET" && call.path == "/api/training-media" -> library(call) { json(obj("ok" to true, "media" to manifest(language(call)))) }
        call.method == "GET" && call.path.startsWith(FILES) -> library(call) {
            images[call.path.removePrefix(FILES)]?.let { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(it)) }
                ?: apiError(404, "not_found")
        }
        call.method == "GET" && call.path == "/api/library" -> library(call) {
            val language = language(call)
            json(obj("ok" to true, "language" to language, "library" to JsonArray(documents(language))))
        }
        call.method == "POST" && call.path == "/api/library/ask" -> library(call) { json(obj("ok" to true, "answer" to answer(call))) }
        else -> null
    }

    private fun manifest(language: String): JsonObject {
        val posters = db.rows("trainingPosters").map { poster ->
            val languages = (poster["colors"] as JsonObject).keys.associateWith { code ->
                obj("thumb" to asset(fileName(poster, code, "thumb")), "full" to asset(fileName(poster, code, "full")))
            }
            obj(
                "id" to poster.text("id"), "role" to poster.text("role"), "section" to poster["section"],
                "sectionLabel" to localized(poster["sectionLabel"], language), "title" to localized(poster["title"], language),
                "languages" to JsonObject(languages),
            )
        }
        // The revision follows the images, so a changed poster set gives the app a new cache key.
        val revision = sha256(images.values.joinToString { sha256(it) }.toByteArray()).take(12)
        return obj("schemaVersion" to 1, "revision" to revision, "generatedAt" to generatedAt, "posters" to JsonArray(posters))
    }

    private fun asset(name: String): JsonObject {
        val bytes = images.getValue(name)
        val (_, width, height) = SIZES.first { name.endsWith("-${it.first}.png") }
        return obj(
            "url" to "$FILES$name", "sha256" to sha256(bytes), "contentType" to "image/png",
            "width" to width, "height" to height, "sizeBytes" to bytes.size,
        )
    }

    // Languages without approved documents of their own read the English set.
    private fun documents(language: String): List<JsonObject> {
        val byLanguage = db.data["knowledgeDocuments"] as? JsonObject ?: return emptyList()
        return (byLanguage[language] ?: byLanguage["en"])?.let { it as JsonArray }?.map { it.jsonObject }.orEmpty()
    }

    private fun answer(call: StubCall): JsonObject {
        val request = decoder.decodeFromJsonElement<LibraryQuestionRequest>(requireNotNull(call.body) { "invalid_json" })
        require(request.question.isNotBlank()) { "question_required" }
        // Every question that reaches the server is kept, so what was sent can be read back.
        db.append("libraryQuestions", obj("username" to call.user?.text("username"), "question" to request.question, "language" to request.language, "atMs" to System.currentTimeMillis()))
        val asked = words(request.question)
        val scored = documents(request.language.trim().lowercase()).flatMap { document ->
            document.text("text").orEmpty().lines().filter { it.isNotBlank() }.map { line -> Triple(document, line, words(line).count { it in asked }) }
        }
        val best = scored.maxOfOrNull { it.third } ?: 0
        val picked = if (best == 0) emptyList() else scored.filter { it.third == best }.take(3)
        return obj(
            "question" to request.question.trim(),
            "text" to picked.joinToString("\n") { it.second },
            "sources" to JsonArray(picked.map { it.first }.distinct().map { obj("id" to it.text("id"), "title" to it.text("title")) }),
        )
    }

    // Signed-in users whose navigation grants the library only, as the app itself checks.
    private fun library(call: StubCall, block: () -> MockResponse): MockResponse {
        val user = call.user ?: return apiError(401, "unauthorized")
        val nav = (user["nav"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        return if ("LIBRARY" in nav) block() else apiError(403, "forbidden")
    }

    private fun language(call: StubCall): String =
        requireNotNull(call.query["language"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }) { "language_required" }

    private fun localized(value: JsonElement?, language: String): String? =
        (value as? JsonObject)?.let { it.text(language) ?: it.text("en") }

    private fun fileName(poster: JsonObject, language: String, kind: String) = "${poster.text("id")}-$language-$kind.png"

    private companion object {
        const val FILES = "/api/training-media/files/"
        val SIZES = listOf(Triple("thumb", 148, 200), Triple("full", 592, 800))

        fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }.toSet()

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun png(color: String, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val rgb = Integer.decode(color)
            image.setRGB(0, 0, width, height, IntArray(width * height) { rgb }, 0, width)
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
