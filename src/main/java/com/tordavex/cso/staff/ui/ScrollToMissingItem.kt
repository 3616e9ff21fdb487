/*
 * Animates the pager to the page of the first missing guide item, using that item's position in
 * guide as the page index.
 */
package com.tordavex.cso.staff.ui

import androidx.compose.foundation.pager.PagerState

import com.tordavex.cso.staff.data.TeamPerformanceGuideItem

suspend fun scrollToMissingItem(
    pagerState: PagerState,
    guide: List<TeamPerformanceGuideItem>,
    missing: List<TeamPerformanceGuideItem>
) {
    // missing must not be empty, since first() throws NoSuchElementException otherwise.
    val first = missing.first()
    val index = guide.indexOf(first)
    pagerState.animateScrollToPage(index)
}
