/*
 * Animates the pager one page back, clamping at page 0 so the target is never negative.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
}
