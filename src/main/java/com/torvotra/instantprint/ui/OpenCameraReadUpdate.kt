/*
 * Publishes the camera-read prompt state on the view model, but only while the active pool and
 * browse session still match the ones the count was taken for. It sets the slot options, then the
 * manual flag, then the unread count.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.camera.CameraBrowseCapability

/** [openCameraReadDialog] 中弹出卡口选择的回调。 */
internal class OpenCameraReadUpdate(
    private val model: MainViewModel,
    private val pool: String,
    private val manager: CameraBrowseCapability,
    private val storages: List<Pair<Int, String>>,
    private val unread: Int,
) {
    operator fun invoke() {
        // Drops the update if the active pool changed after the count started.
        if (model.activePoolKey.value != pool) return
        // Identity check: if the browse manager was replaced or the camera is no longer connected,
        // nothing is published.
        if (model.browseManager() !== manager || model.cameraConnected.value != true) return
        // Keeps only non-blank storage names, so [(1,"A"),(2,"")] yields ["A"].
        model._cameraReadSlotOptions.value = storages.map { it.second }.filter { it.isNotBlank() }
        model._cameraReadPromptManual.value = true
        model._cameraReadPrompt.value = unread
    }
}

/** 统计完成后在主线程弹出读取窗口（未读张数 + 卡槽选项）。 */
internal fun MainViewModel.showCameraReadCount(
    pool: String,
    manager: CameraBrowseCapability,
    storages: List<Pair<Int, String>>,
    unread: Int,
) = OpenCameraReadUpdate(this, pool, manager, storages, unread)()
