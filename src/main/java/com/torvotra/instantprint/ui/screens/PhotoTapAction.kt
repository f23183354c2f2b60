/*
 * Resolves a tap using shared multi-select state: either edits the selected-id set or passes the
 * photo and visible list onward.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.model.CameraPhoto

/** In multi-select a tap toggles the photo's selection; otherwise it opens the photo. */
internal class PhotoTapAction(
    private val isSelected: Boolean,
    private val photo: CameraPhoto,
    private val onPhotoClick: (CameraPhoto, List<CameraPhoto>) -> Unit,
    private val visiblePhotos: List<CameraPhoto>,
    private val multiSelect: MutableState<Boolean>,
    private val selectedPhotoIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (multiSelect.value) {
            // Toggles by the isSelected flag captured at construction, not by checking the current
            // set; e.g. {a,b} with b selected becomes {a}.
            selectedPhotoIds.value = if (isSelected) selectedPhotoIds.value - photo.id else selectedPhotoIds.value + photo.id
            return
        }
        onPhotoClick(photo, visiblePhotos)
    }
}
