/*
 * Sets shared Compose state so multi-select starts with exactly one chosen photo.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.model.CameraPhoto

/** Long-press enters multi-select and selects that photo. */
internal class EnterMultiSelectAction(
    private val photo: CameraPhoto,
    private val multiSelect: MutableState<Boolean>,
    private val selectedPhotoIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Skipped while multi-select is on, so an existing selection is never replaced.
        if (!multiSelect.value) {
            multiSelect.value = true
            selectedPhotoIds.value = setOf(photo.id)
        }
    }
}
