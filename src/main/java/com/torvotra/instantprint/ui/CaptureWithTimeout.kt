package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.model.CameraPhoto

import kotlinx.coroutines.withTimeoutOrNull

// Yields null when the camera does not deliver a photo within 25 seconds.
suspend fun captureWithTimeout(cameraManager: CameraManager): Result<CameraPhoto>? {
    // 25_000 is milliseconds; a failed capture still returns a non-null Result.
    return withTimeoutOrNull(25_000L) {
        captureOnce(cameraManager)
    }
}
