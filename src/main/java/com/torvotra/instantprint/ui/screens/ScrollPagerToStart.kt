/*
 * Jumps the full-screen pager straight to its first page, with no animation.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.pager.PagerState

internal class ScrollPagerToStart(
    private val fullPagerState: PagerState
) {
    suspend fun scroll() {
        fullPagerState.scrollToPage(0)
    }
}
