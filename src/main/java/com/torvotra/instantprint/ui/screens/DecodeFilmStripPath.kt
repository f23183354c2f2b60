/*
 * Decodes a thumbnail from a file path only while holding an importThumbDecodeGate permit.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import kotlinx.coroutines.sync.withPermit

private suspend fun decodeFilmStripPath(path: String, targetPx: Int): Bitmap? =
    importThumbDecodeGate.withPermit {
        decodeImportThumb(path, targetPx)
    }
