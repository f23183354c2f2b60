/*
 * Turns Base64 text into a Bitmap; image bytes that cannot be decoded give null.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

internal fun decodeBase64Bitmap(base64: String): Bitmap? {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
