package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.showToast
import com.torvotra.instantprint.ui.skip
import com.torvotra.instantprint.ui.skipCameraPhotoById
import kotlinx.coroutines.delay

/** 逐张跳过照片 */
internal suspend fun skipTargetPhotos(
    skippedPoolPhotos: List<CameraPhoto>,
    skipTargets: List<CameraPhoto>,
    viewModel: MainViewModel,
) {
    val skipIds = skippedPoolPhotos.mapTo(HashSet()) { it.id }
    for (photo in skipTargets) {
        if (photo.id.startsWith("op:")) continue
        when {
            photo.source == PhotoSource.COMPUTER -> {
                if (photo.absoluteIndex >= 0) viewModel.skip(photo.absoluteIndex)
                var waitMs = 0L
                while (viewModel.isPrinting.value && waitMs < 60_000L) {
                    delay(500)
                    waitMs += 500
                }
                if (viewModel.isPrinting.value) {
                    viewModel.showToast("打印队列繁忙，剩余照片未跳过")
                    return
                }
            }
            photo.id !in skipIds ->
                viewModel.skipCameraPhotoById(photo.id)
        }
    }
}
