package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.torvotra.instantprint.ui.PhotoLiveViewModel

@Composable
private fun SelectedCountText(selectedIds: List<Long>) {
    Text("已选 ${selectedIds.size} 张。隐藏和恢复显示只改变照片在分享页的可见性。")
}

private fun setPanelState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFlagState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Offers hiding the visible part of the selection and showing the hidden part again. */
@Composable
private fun AlbumVisibilityButtons(
    viewModel: PhotoLiveViewModel,
    visibleIds: List<Long>,
    hiddenIds: List<Long>,
    showVisibilityMenu: MutableState<Boolean>,
    showPrintPanel: MutableState<Boolean>,
    showUploadedConfirm: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // Each button appears only for a non-empty list, so an empty selection leaves the column
        // blank and a mixed selection shows both buttons.
        if (visibleIds.isNotEmpty()) {
            // The hide label pairs visible ids with true, and restore pairs hidden ids with false;
            // each label's count is the size of the list passed.
            TextButton(onClick = { applyVisibility(viewModel, showVisibilityMenu, showPrintPanel, showUploadedConfirm, visibleIds, true) }) {
                Text("隐藏 ${visibleIds.size} 张")
            }
        }
        if (hiddenIds.isNotEmpty()) {
            TextButton(onClick = { applyVisibility(viewModel, showVisibilityMenu, showPrintPanel, showUploadedConfirm, hiddenIds, false) }) {
                Text("恢复显示 ${hiddenIds.size} 张")
            }
        }
    }
}

@Composable
private fun ClosePanelButton(showPrintPanel: MutableState<Boolean>) {
    // Only the print panel flag is cleared here; other flags keep their values.
    TextButton(onClick = { setPanelState(showPrintPanel, false) }) {
        Text("关闭")
    }
}

private fun closeFlagAction(state: MutableState<Boolean>) {
    setFlagState(state, false)
}

@Composable
private fun UploadFailedText(failedPhotos: List<*>) {
    Text("上传失败（${failedPhotos.size}）")
}
