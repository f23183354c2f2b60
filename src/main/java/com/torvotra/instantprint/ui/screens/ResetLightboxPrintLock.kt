/*
 * Clears a lightbox print lock after a short delay, and does nothing if it is already clear.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetLightboxPrintLock(lightboxPrintLocked: MutableState<Boolean>) {
    if (!lightboxPrintLocked.value) return
    delay(900) // 延迟后解除打印锁
    lightboxPrintLocked.value = false

}
