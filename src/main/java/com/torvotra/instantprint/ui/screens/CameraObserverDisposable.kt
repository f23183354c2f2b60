package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class CameraObserverDisposable(
    private val context: Context,
    private val cameraObserver: CameraContentObserver,
    private val selectedAlbumIdDelegate: State<Int?>
) : DisposableEffectResult {
    override fun dispose() {
        // The album id is read at dispose time; with no album selected, nothing is unregistered.
        if (selectedAlbumIdDelegate.value != null) {
            context.contentResolver.unregisterContentObserver(cameraObserver)
        }
    }
}
