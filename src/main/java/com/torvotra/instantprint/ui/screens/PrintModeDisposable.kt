/*
 * On disposal, clears the print pool ingest pause flag and the print mode flag in MainViewModel,
 * then calls trimImportThumbCache.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.torvotra.instantprint.ui.MainViewModel

internal class PrintModeDisposable(private val viewModel: MainViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel._printPoolIngestPaused.value = false
        viewModel._printModeActive.value = false
        trimImportThumbCache()
    }
}
