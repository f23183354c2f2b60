package com.torvotra.instantprint.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel

@Composable
fun AlbumWorkspace(
    mainViewModel: MainViewModel,
    photoLiveViewModel: PhotoLiveViewModel,
    albumId: Int,
    photos: List<PhotoLiveItem>
) {
    // These flags use remember, not rememberSaveable, so selection and open dialogs reset when the
    // activity is recreated.
    var selectionActive by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var deleteOptionsVisible by remember { mutableStateOf(false) }
    var deleteLocalConfirmVisible by remember { mutableStateOf(false) }
    var deleteCloudConfirmVisible by remember { mutableStateOf(false) }
    var visibilityDialogVisible by remember { mutableStateOf(false) }
    // Ids whose photo is no longer in photos drop out here, so the dialogs count and act only on
    // photos still listed.
    val selectedPhotos = photos.filter { it.id in selectedIds }

    // Closes the visibility dialog, then drops the changed items from the selection once the update succeeded.
    fun applyVisibility(items: List<PhotoLiveItem>, visible: Boolean) {
        visibilityDialogVisible = false
        photoLiveViewModel.setItemsVisibility(items, visible) { changed, _, error ->
            if (error == null && changed > 0) {
                // All ids passed in are removed once any item changed, not only the ones that
                // actually changed.
                selectedIds = selectedIds - items.map { it.id }.toSet()
                if (selectedIds.isEmpty()) {
                    selectionActive = false
                }
            }
        }
    }

    // Each option closes this dialog before opening its confirmation, so only one dialog shows at
    // a time.
    if (deleteOptionsVisible) {
        AlertDialog(
            onDismissRequest = { deleteOptionsVisible = false },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = {
                        deleteOptionsVisible = false
                        deleteLocalConfirmVisible = true
                    }) { Text("清理本机缓存") }
                    TextButton(onClick = {
                        deleteOptionsVisible = false
                        deleteCloudConfirmVisible = true
                    }) { Text("移入云端回收站") }
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteOptionsVisible = false }) { Text("取消") }
            }
        )
    }

    // This passes the raw selectedIds, unfiltered, and clears the selection at once without
    // waiting for a result.
    if (deleteLocalConfirmVisible) {
        AlertDialog(
            onDismissRequest = { deleteLocalConfirmVisible = false },
            confirmButton = {
                TextButton(onClick = {
                    photoLiveViewModel.clearAlbumLocalPhotos(albumId, mainViewModel, selectedIds)
                    selectedIds = emptySet()
                    selectionActive = false
                    deleteLocalConfirmVisible = false
                }) { Text("清理") }
            },
            dismissButton = {
                TextButton(onClick = { deleteLocalConfirmVisible = false }) { Text("取消") }
            }
        )
    }

    // The dialog closes right away, but the selection is kept on error so the same photos can be
    // retried. Confirm is disabled when nothing selected is still listed.
    if (deleteCloudConfirmVisible) {
        AlertDialog(
            onDismissRequest = { deleteCloudConfirmVisible = false },
            text = {
                Text("将 ${selectedPhotos.size} 张已上传照片移入云端回收站，并清理这批照片的本机缓存。")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        photoLiveViewModel.deleteItems(selectedPhotos, mainViewModel) { _, _, error ->
                            if (error == null) {
                                selectedIds = emptySet()
                                selectionActive = false
                            }
                        }
                        deleteCloudConfirmVisible = false
                    },
                    enabled = selectedPhotos.isNotEmpty()
                ) { Text("移入回收站") }
            },
            dismissButton = {
                TextButton(onClick = { deleteCloudConfirmVisible = false }) { Text("取消") }
            }
        )
    }

    // Both buttons apply to the selection; tapping outside changes nothing.
    if (visibilityDialogVisible) {
        AlertDialog(
            onDismissRequest = { visibilityDialogVisible = false },
            confirmButton = {
                TextButton(onClick = { applyVisibility(selectedPhotos, true) }) { Text("公开") }
            },
            dismissButton = {
                TextButton(onClick = { applyVisibility(selectedPhotos, false) }) { Text("隐藏") }
            }
        )
    }
}
