package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 将落地页的 mounted 状态置为 true
 */
private fun showcaseMountedEffect(showcaseMounted: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    showcaseMounted.value = true
}
