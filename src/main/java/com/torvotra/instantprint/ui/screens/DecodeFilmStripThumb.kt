/*
 * Decodes a photo's base64 thumbnail while holding an importThumbDecodeGate permit, so it shares
 * that gate's concurrency limit.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.sync.withPermit

private suspend fun decodeFilmStripThumb(photo: CameraPhoto, b64: String, targetPx: Int): Bitmap? =
    importThumbDecodeGate.withPermit {
        decodeImportThumbBase64(photo.id, b64, targetPx)
    }
