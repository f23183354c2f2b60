package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.DiscoveredCamera

suspend fun discoverAfterRelease(cameraManager: CameraManager): Result<List<DiscoveredCamera>> {
    // Drop any open session first; a failure here must not stop the scan.
    try { cameraManager.disconnect() } catch (_: Exception) {}
    // Only disconnect exceptions are swallowed; anything discoverCameras throws reaches the
    // caller.
    return cameraManager.discoverCameras()
}
