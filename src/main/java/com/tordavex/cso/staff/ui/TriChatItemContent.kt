/*
 * Draws one chat message from a lazy list by its index, and marks it as the user's own when the
 * sender matches the signed-in username.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.tordavex.cso.staff.data.CsoUiState
import com.tordavex.cso.staff.data.CsoViewModel
import com.tordavex.cso.staff.data.TriChatMessage

@Composable internal fun LazyItemScope.TriChatItemContent(index: Int, items: List<TriChatMessage>, state: CsoUiState, viewModel: CsoViewModel) {
    val message = items[index]
    TriChatBubble(message, message.senderId == state.user?.username, state, viewModel)
}
