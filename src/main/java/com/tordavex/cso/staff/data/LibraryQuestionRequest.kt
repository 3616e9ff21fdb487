/*
 * Serializable payload holding a question and its language, both required strings.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.Serializable

@Serializable
data class LibraryQuestionRequest(
    val question: String,
    val language: String,
)
