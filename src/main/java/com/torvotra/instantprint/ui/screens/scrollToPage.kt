/*
 * Suspends while the pager animates its scroll to the given page.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    pagerState.animateScrollToPage(index)
}
