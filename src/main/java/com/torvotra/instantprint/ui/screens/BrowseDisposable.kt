package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.torvotra.instantprint.data.camera.CameraBrowseCapability

/**
 * Ends camera browsing when its DisposableEffect leaves composition; with a null manager, dispose
 * does nothing.
 */
internal class BrowseDisposable(private val manager: CameraBrowseCapability?) : DisposableEffectResult {
    override fun dispose() { manager?.endBrowse() }
}
