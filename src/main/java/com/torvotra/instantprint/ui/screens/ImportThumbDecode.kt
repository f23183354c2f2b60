package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.sync.withPermit

// Decode import thumbs through a shared semaphore so only a limited number of bitmap decodes run at once.
internal suspend fun importThumbDecode(
    item: CameraPhoto,
    b64: String,
    targetPx: Int,
): Bitmap? = importThumbDecodeGate.withPermit { decodeImportThumbBase64(item.id, b64, targetPx) }
