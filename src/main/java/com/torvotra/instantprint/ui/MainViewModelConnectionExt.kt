package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager

suspend fun stopCameraConnection(cameraManager: CameraManager?) {
    try {
        // A null manager has nothing to disconnect, so it returns early.
        cameraManager?.disconnect() ?: return
    } catch (_: Exception) {
        // Errors while disconnecting are ignored
    }
}
