/*
 * Turns successive progress samples of an update download into a bytes-per-second text, keeping
 * the previous sample's time and byte count in caller-held state.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.update.UpdateManager

private fun sampleDownloadSpeed(
    state: UpdateManager.UpdateState.Downloading,
    speedText: MutableState<String>,
    lastTime: MutableState<Long>,
    lastBytes: MutableState<Long>
        ) {
            val now = System.currentTimeMillis()
            // While lastTime is zero, no rate is computed and the call only records a baseline.
            if (lastTime.value != 0L && now > lastTime.value) {
                val db = state.downloadedBytes - lastBytes.value
                val dt = now - lastTime.value
                // For example, 500000 bytes over 250 ms gives 2000000 bytes per second.
                if (db > 0 && dt > 0) {
                    // bytes per second since the previous sample
                    speedText.value = updateFormatSpeed(db * 1000 / dt)
                }
            }
            lastBytes.value = state.downloadedBytes
            lastTime.value = now
}
