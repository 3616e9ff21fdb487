/*
 * Sends a library question in the current state language and writes the answer, plus any returned
 * modules, into the view-model state, or records the error message.
 */
package com.tordavex.cso.staff.data

import kotlinx.serialization.json.jsonObject

internal suspend fun askLibraryQuestion(model: CsoViewModel, question: String) {
    // Blank input returns before any state change, so no loading flag is set.
    if (question.isBlank()) return
    // Clears the old error and notice so only this request's outcome shows.
    model._state.value = model._state.value.copy(loading = true, error = null, notice = null)
    runCatching {
        model.api.askLibraryQuestion(question, model._state.value.language)
    }.onSuccess { response ->
        model._state.value = model._state.value.copy(
            modules = response["modules"]?.jsonObject ?: model._state.value.modules,
            loading = false,
            libraryAnswer = response["answer"]?.jsonObject,
        )
    }.onFailure {
        // On failure the previous answer and modules stay; only loading and error change.
        model._state.value = model._state.value.copy(loading = false, error = it.message)
    }
}
