/*
 * Animates the pager to the given page and suspends until it finishes.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPageOther(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
