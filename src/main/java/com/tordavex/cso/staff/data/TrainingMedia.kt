/*
 * Resolves a poster's media entry for a language, trimming and lowercasing the code first.
 */
package com.tordavex.cso.staff.data

fun TrainingMediaPoster.languageEntry(language: String): TrainingMediaLanguageEntry? {
    val key = language.trim().lowercase()
    // Falls back to the "en" entry and returns null when neither key exists.
    return languages[key] ?: languages["en"]
}
