/*
 * Suspends while the pager animates to the given page index.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
