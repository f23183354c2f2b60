/*
 * Cleanup handed back from a DisposableEffect. When the effect leaves composition or its keys
 * change, it stops retouch polling and trims the thumbnail decode cache.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.components.PhotoThumbLoader

class PollingDisposable(
        private val viewModel: PhotoLiveViewModel,
    ) : DisposableEffectResult {
        override fun dispose() {
            viewModel.stopRetouchPolling()
            // 释放缩略图解码缓存
            PhotoThumbLoader.trimMemory()
        }
    }
