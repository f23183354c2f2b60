/*
 * Copies the pager's current page into the selected tab index only when tabs has that index;
 * otherwise the selection stays as it was.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

private suspend fun syncSelectedTab(
    tabs: List<DeveloperTab>,
    pagerState: PagerState,
    selectedTabIndex: MutableState<Int>
) {
    if (pagerState.currentPage in tabs.indices) {
        selectedTabIndex.value = pagerState.currentPage
    }
}
