package com.tordavex.cso.staff.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Falls back to "EN" when no language is provided.
 */
val LocalCsoLanguage: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "EN" }

@Composable
fun csoText(en: String): String {
    val language = LocalCsoLanguage.current
    return csoCopy(en, language)
}

// For Arabic, ASCII digits are replaced with Arabic-Indic digits.
fun csoDigits(value: Any, language: String): String {
    val text = value.toString()
    if (language != "AR") return text
    return text.map { char ->
        if (char in '0'..'9') "٠١٢٣٤٥٦٧٨٩"[char - '0'] else char
    }.joinToString("")
}

fun JsonObject.localizedTicketTitle(language: String): String =
    localizedTicketValue(language, "title") ?: rawString("title").orEmpty()

/**
 * The fallback reads "description", not "body", unlike the translated lookup.
 */
fun JsonObject.localizedTicketBody(language: String): String =
    localizedTicketValue(language, "body") ?: rawString("description").orEmpty()

fun JsonObject.localizedMessageBody(language: String): String {
    val translations = this["translations"] as? JsonObject
    // Unlike ticket values, a message translation is a plain string and a blank one is returned as
    // is.
    return translations?.get(language.lowercase())?.jsonPrimitive?.contentOrNull
        ?: rawString("body").orEmpty()
}

private fun JsonObject.rawString(key: String): String? =
    this[key]?.jsonPrimitive?.contentOrNull

/**
 * Reads translations[language.lowercase()][key], so "EN" looks up "en". A missing, non-object or
 * non-string entry gives null, and so does a blank string, so callers fall back to the
 * untranslated field.
 */
private fun JsonObject.localizedTicketValue(language: String, key: String): String? {
    val translations = this["translations"] as? JsonObject
    val localized = translations?.get(language.lowercase())?.let { it as? JsonObject }
    return localized?.get(key)?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
}
