/*
 * Imports the given camera handles in order and updates a progress message as it goes. Each
 * success is added to the imported set, and at the end the success and failure counts are
 * reported.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState

import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.MtpCameraManager

// 导入选中多张
internal suspend fun importSelectedPhotos(
    targets: List<Int>,
    albumId: Int?,
    mgr: CameraBrowseCapability,
    pool: String,
    importing: MutableState<Boolean>,
    statusText: MutableState<String>,
    imported: MutableState<Set<Int>>,
    selected: MutableState<Set<Int>>,
) {
    // Setting this first makes the grid ignore selection taps until the loop ends.
    importing.value = true
    var success = 0
    var fail = 0
    targets.forEachIndexed { i, handle ->
        statusText.value = "导入中 ${i + 1}/${targets.size}..."
        // The pool argument is passed only when an album id is given and the manager is an
        // MtpCameraManager.
        val result = if (albumId != null && mgr is MtpCameraManager) {
            mgr.browseImport(handle, pool)
        } else {
            mgr.browseImport(handle)
        }
        result
            .onSuccess { success++; imported.value = imported.value + handle }
            .onFailure { fail++ }
    }
    // For example, 3 successes and 1 failure report both counts; the failure part is dropped when
    // fail is zero.
    statusText.value = "已完成：成功 $success 张" + (if (fail > 0) "，失败 $fail 张" else "")
    // The selection is cleared after every import run, whether each item succeeded or failed.
    selected.value = emptySet()
    importing.value = false
}
