package com.torvotra.instantprint.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.remote.AlbumCloudRetouchConfig
import com.torvotra.instantprint.data.remote.CloudRetouchPreset
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadMode
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.loadCloudRetouchPresets
import com.torvotra.instantprint.ui.requestAlbumCameraRead
import com.torvotra.instantprint.ui.saveCloudRetouchConfig

fun onCameraReadSlotChanged(
    storage: LocalStorage,
    slot: Int,
    selectedSlot: androidx.compose.runtime.MutableIntState,
    value: Int
) {
    // The value is persisted for the slot before the UI state changes, so the shown selection
    // matches what was stored.
    storage.setAlbumCameraReadSlot(slot, value)
    setSelectedSlot(selectedSlot, value)
}

fun onCameraReadRequested(
    usbMode: UsbConnectionMode,
    cameraReadEnabled: Boolean,
    mainViewModel: MainViewModel,
    activity: MainActivity?,
    panelVisible: androidx.compose.runtime.MutableState<Boolean>,
    usbPromptVisible: androidx.compose.runtime.MutableState<Boolean>
) {
    // Camera read starts only in MTP mode with reading enabled; every other case shows the USB
    // prompt instead. The panel is hidden on both paths.
    if (usbMode == UsbConnectionMode.MTP && cameraReadEnabled) {
        setPanelVisible(panelVisible, false)
        mainViewModel.requestAlbumCameraRead(activity)
    } else {
        setPanelVisible(panelVisible, false)
        setUsbPromptVisible(usbPromptVisible, true)
    }
}

@Composable
fun LiveSettingsSection(
    liveUploadMode: PhotoLiveUploadMode,
    photoLiveItems: List<PhotoLiveItem>,
    selectedCategoryId: Int?,
    photoLiveEnabled: Boolean,
    photoLiveViewModel: PhotoLiveViewModel,
    liveSettingsOpen: MutableState<Boolean>
) {
    LiveSettingsCard {
        // Keyed on the view model, so the same callback instance is passed while the view model
        // stays the same, and the child is not recomposed just for a new lambda.
        val onUploadModeChanged = remember(photoLiveViewModel) {
            photoLiveViewModel::setUploadMode
        }
        val onCategorySelected = remember(photoLiveViewModel) {
            { categoryId: Int? -> photoLiveViewModel.setSelectedCategory(categoryId) }
        }
        // Rebuilt only when a different state holder is passed in, not when its value changes.
        val onLiveSettingsToggle = remember(liveSettingsOpen) {
            { open: Boolean -> setLiveSettingsOpen(liveSettingsOpen, open) }
        }
        UploadModeSettings(
            mode = liveUploadMode,
            items = photoLiveItems,
            selectedCategoryId = selectedCategoryId,
            enabled = photoLiveEnabled,
            onUploadModeChanged = onUploadModeChanged,
            onCategorySelected = onCategorySelected,
            liveSettingsOpen = isLiveSettingsOpen(liveSettingsOpen),
            onLiveSettingsToggle = onLiveSettingsToggle
        )
    }
}

@Composable
fun QualitySection(
    photoLiveViewModel: PhotoLiveViewModel,
    photoLiveQuality: State<String>
) {
    val onQualityChanged = remember(photoLiveViewModel) {
        photoLiveViewModel::setUploadQuality
    }
    UploadQualitySettings(
        quality = currentQuality(photoLiveQuality),
        onQualityChanged = onQualityChanged
    )
}

@Composable
fun RetouchSection(
    retouchOptionOn: MutableState<Boolean>,
    photoLiveViewModel: PhotoLiveViewModel,
    photoLiveSelectedSlotKey: Int,
    retouchConfig: State<AlbumCloudRetouchConfig>,
    retouchUploadEnabled: State<Boolean>,
    retouchUploadAutoSave: State<Boolean>,
    retouchUploadLocked: State<Boolean>,
    retouchPresets: State<List<CloudRetouchPreset>>
) {
    UploadRetouchSettings(
        retouchUploadEnabled = isRetouchUploadEnabled(retouchUploadEnabled),
        retouchOptionOn = isRetouchOptionOn(retouchOptionOn),
        onRetouchOptionChanged = remember(retouchOptionOn) {
            { option -> setRetouchOptionOn(retouchOptionOn, option) }
        },
        retouchBeforeUpload = isRetouchAutoSave(retouchUploadAutoSave),
        retouchConfig = retouchConfig(retouchConfig),
        retouchPresetSyncing = isRetouchLocked(retouchUploadLocked),
        onRetouchSave = remember(photoLiveViewModel, photoLiveSelectedSlotKey) {
            { autoSave, mode, presetCode, paramsJson ->
                photoLiveViewModel.saveCloudRetouchConfig(
                    photoLiveSelectedSlotKey,
                    autoSave,
                    mode,
                    presetCode,
                    paramsJson
                )
            }
        },
        retouchPresets = retouchPresets(retouchPresets),
        onRetouchPresetsLoad = remember(photoLiveViewModel) {
            { mode -> photoLiveViewModel.loadCloudRetouchPresets(mode) }
        },
        onRetouchBeforeUploadChanged = remember(
            photoLiveViewModel,
            retouchConfig,
            photoLiveSelectedSlotKey
        ) {
            { enabled ->
                photoLiveViewModel.setUploadToRetouch(enabled)
                // Only on switching this on, an already enabled stored retouch config is re-saved
                // for the selected slot with the same mode, preset and params but autoSave false.
                // Switching off leaves the config untouched.
                if (enabled) {
                    // Read when the callback runs rather than when it was remembered, so the
                    // current config is used even though the lambda is reused across
                    // recompositions.
                    val config = retouchConfig(retouchConfig)
                    if (config?.enabled == true) {
                        photoLiveViewModel.saveCloudRetouchConfig(
                            photoLiveSelectedSlotKey,
                            false,
                            config.mode,
                            config.preset,
                            config.paramsJson
                        )
                    }
                }
            }
        }
    )
}

fun onConfirmDismissed(state: androidx.compose.runtime.MutableState<Boolean>) {
    setConfirmVisible(state, false)
}

@Composable
fun SelectionSummary(
    items: List<PhotoLiveItem>,
    selectedIds: MutableState<Set<String>>
) {
    val selected = selectedIds(selectedIds)
    val selectedCount = selected.size
    // Counts selected ids that appear in the current items. Example: 5 selected with 3 in items
    // gives "2 outside the current filter"; when every selected id is present, only the full stop
    // is appended.
    val hiddenSelectedCount = items.count { it.id in selected }
    val hiddenNotice = if (hiddenSelectedCount < selectedCount) {
        "，其中 ${selectedCount - hiddenSelectedCount} 张在当前筛选之外。"
    } else {
        "。"
    }
    Text(
        "已选 ${selected.size} 张${hiddenNotice}上传中、排队中和待确认的照片会保留。"
    )
}
