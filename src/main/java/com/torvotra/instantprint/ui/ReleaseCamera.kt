/*
 * Disconnects the camera session; any exception reaches the caller.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager

suspend fun releaseCamera(cameraManager: CameraManager) {
    cameraManager.disconnect()
}
