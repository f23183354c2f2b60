package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto

internal suspend fun MainViewModel.deleteOriginalPhoto(photo: CameraPhoto) {
    try {
        // Best-effort: both the delete result and any exception are ignored.
        java.io.File(photo.originalPath ?: "").delete()
    } catch (_: Exception) {}
}
