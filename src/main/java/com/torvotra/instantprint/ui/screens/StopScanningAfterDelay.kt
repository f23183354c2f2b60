/*
 * Clears the scanning flag after three seconds, unless the coroutine is cancelled first.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun stopScanningAfterDelay(isScanning: MutableState<Boolean>) {
    delay(3000)
    isScanning.value = false
}
