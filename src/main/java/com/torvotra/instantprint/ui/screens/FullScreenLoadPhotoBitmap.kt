/*
 * Decodes the photo's full-screen bitmap on the IO dispatcher and publishes the result through the
 * MutableState it was given.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class FullScreenLoadPhotoBitmap(
    private val photo: CameraPhoto,
    private val bitmap: MutableState<Bitmap?>,
) {
    suspend operator fun invoke() {
        // The state is written only after decoding returns, so the old value stays visible
        // meanwhile, and a null result clears it.
        bitmap.value = withContext(Dispatchers.IO) {
            FullScreenDecodePhotoBitmap(photo)()
        }
    }
}
