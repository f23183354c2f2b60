/*
 * Shows an item after 60 ms plus 10 ms per index, so index 3 waits 90 ms.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun revealStaggeredItem(index: Int, itemVisible: MutableState<Boolean>) {
    delay((index * 10 + 60).toLong())
    itemVisible.value = true
}
