package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class CameraObserverDisposable(
    private val context: Context,
    private val cameraObserver: CameraContentObserver,
    private val selectedAlbumIdDelegate: State<Int?>
) : DisposableEffectResult {
    // Read when the effect registers, as the album id may already be cleared when it is disposed.
    private val registered = selectedAlbumIdDelegate.value != null

    override fun dispose() {
        // With no album selected at registration, nothing was registered and nothing is unregistered.
        if (registered) {
            context.contentResolver.unregisterContentObserver(cameraObserver)
        }
    }
}
