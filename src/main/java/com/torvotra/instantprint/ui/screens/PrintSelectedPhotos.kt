package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.data.model.PhotoSource
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PrintSettings
import com.torvotra.instantprint.ui.print
import com.torvotra.instantprint.ui.printOrUploadCameraPhoto
import com.torvotra.instantprint.ui.reprint
import com.torvotra.instantprint.ui.showToast
import com.torvotra.instantprint.ui.uploadPhotoToCloud
import com.torvotra.instantprint.ui.uploadSkippedPhoto
import kotlinx.coroutines.delay

/** 逐张打印选中照片 */
internal suspend fun printSelectedPhotos(
    skippedPoolPhotos: List<CameraPhoto>,
    selected: List<CameraPhoto>,
    viewModel: MainViewModel,
    printCopies: Int,
    sessionCountByName: SnapshotStateMap<String, Int>,
    connectMode: State<ConnectMode>,
    printSettings: State<PrintSettings?>,
) {
    val skipIds = skippedPoolPhotos.mapTo(HashSet()) { it.id }
    for (photo in selected) {
        val shouldWaitForPrint = photo.source == PhotoSource.COMPUTER
        val alreadySkipped = photo.id in skipIds
        if (photo.id.startsWith("op:")) {
            viewModel.reprint(photo.name, printCopies)
        } else when {
            photo.source == PhotoSource.COMPUTER ->
                if (photo.absoluteIndex >= 0) viewModel.print(printCopies, photo.absoluteIndex) else continue
            alreadySkipped -> when (connectMode.value) {
                ConnectMode.INTERNET -> viewModel.uploadPhotoToCloud(printCopies, 0, photosOverride = listOf(photo))
                else -> viewModel.uploadSkippedPhoto(photo, printCopies)
            }
            else -> viewModel.printOrUploadCameraPhoto(
                photo,
                printCopies,
                connectMode.value == ConnectMode.INTERNET,
                printSettings.value?.currentProject?.effectiveAlbumId,
                printSettings.value?.currentProject?.albumName,
            )
        }
        val waitForPrintSlot = shouldWaitForPrint ||
            connectMode.value != ConnectMode.INTERNET && !alreadySkipped
        if (waitForPrintSlot) {
            var waitMs = 0L
            while ((viewModel.isPrinting.value || viewModel.isReprinting.value) && waitMs < 60_000L) {
                delay(500); waitMs += 500
            }
            if (viewModel.isPrinting.value || viewModel.isReprinting.value) {
                viewModel.showToast("打印队列繁忙，剩余照片未提交")
                return
            }
        }
        if (photo.source == PhotoSource.COMPUTER && !photo.id.startsWith("op:")) {
            viewModel.markPrinted(photo.id, printCopies)
        }
        if (photo.source == PhotoSource.COMPUTER) {
            sessionCountByName[photo.name] = (sessionCountByName[photo.name] ?: 0) + printCopies
        }
    }
}
