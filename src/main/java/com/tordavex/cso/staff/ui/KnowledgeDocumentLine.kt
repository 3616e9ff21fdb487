/*
 * Draws one line of a knowledge document as Markdown, taking the string at the given index; the
 * item scope is not used.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class KnowledgeDocumentLine(
    private val items: List<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        MarkdownLine(items[index])
    }
}
