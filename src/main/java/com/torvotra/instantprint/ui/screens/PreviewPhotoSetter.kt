/*
 * A callback that makes the given photo the current preview by writing it into previewPhoto.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto

private class PreviewPhotoSetter(
    private val previewPhoto: MutableState<AlbumPhoto?>,
) : (AlbumPhoto) -> Unit {
    override fun invoke(it: AlbumPhoto) {
        previewPhoto.value = it
    }
}
