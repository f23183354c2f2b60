/*
 * Encodes the Bitmap as JPEG at quality 95 and returns the bytes held in memory.
 */
package com.torvotra.instantprint.ui

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal fun compressBitmapToJpeg(bitmap: Bitmap) =
    ByteArrayOutputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        out.toByteArray()
    }
