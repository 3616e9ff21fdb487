/*
 * Animates the pager to the page index passed in as previous.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToGuidePage1(pagerState: PagerState, previous: Int) {
    pagerState.animateScrollToPage(previous)
}
