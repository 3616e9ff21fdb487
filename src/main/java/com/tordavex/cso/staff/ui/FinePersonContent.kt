/*
 * Draws one row of a lazy list of fines, showing the person at the given index as a card in the
 * current UI language.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.tordavex.cso.staff.data.CsoUiState

import kotlinx.serialization.json.JsonObject

internal class FinePersonContent(
    private val items: List<JsonObject>,
    private val state: CsoUiState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        items[index].let { person ->
            FinePersonCard(person = person, language = state.language)
        }
    }
}
