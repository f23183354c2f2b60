/*
 * Triggers one camera capture and passes its success or failure straight through.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.model.CameraPhoto

suspend fun captureOnce(cameraManager: CameraManager): Result<CameraPhoto> {
    return cameraManager.triggerCapture()
}
