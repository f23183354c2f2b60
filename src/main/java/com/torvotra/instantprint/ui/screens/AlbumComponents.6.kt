package com.torvotra.instantprint.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.requestAlbumCameraRead

/**
 * toInt truncates toward zero, so a value of 2.7 shows as "key 2" and -1.5 shows as "key -1".
 */
fun formatCountEntry(it: Map.Entry<String, Number>): CharSequence = "${it.key} ${it.value.toInt()}"

/**
 * The group and its action are joined with a full-width colon.
 */
fun formatFailureGroup(it: String): CharSequence = "${it}：${failureGroupAction(it)}"

fun showConfirm(confirmVisible: MutableState<Boolean>) {
    setConfirmVisible(confirmVisible, true)
}

fun showConfirmRetry(confirmRetryVisible: MutableState<Boolean>) {
    setConfirmRetryVisible(confirmRetryVisible, true)
}

fun retrySingleItem(model: PhotoLiveViewModel, item: PhotoLiveItem, retryMenuVisible: MutableState<Boolean>) {
    // The menu is closed before the retry starts.
    setRetryMenuVisible(retryMenuVisible, false)
    model.retryItem(item)
}

// Retries only when at least one item is retryable and not corrupted; otherwise the button just closes.
@Composable
fun RetryFailedButton(items: List<PhotoLiveItem>, model: PhotoLiveViewModel, retryMenuVisible: MutableState<Boolean>) {
    // The menu closes on every press, whether or not anything is retried.
    TextButton(onClick = {
        setRetryMenuVisible(retryMenuVisible, false)
        if (items.any { it.retryable && !it.isCorrupted }) {
            model.retryFailedItems()
        }
    }) {
        // The label uses the same test as onClick, so it offers a retry only when pressing will
        // actually retry. Change both together.
        Text(if (items.any { it.retryable && !it.isCorrupted }) "重试可恢复项" else "关闭")
    }
}

@Composable
fun RetryMenuCloseButton(retryMenuVisible: MutableState<Boolean>) {
    TextButton(onClick = { setRetryMenuVisible(retryMenuVisible, false) }) {
        Text("取消")
    }
}

/**
 * Settings close before live settings open, in the same order LiveSettingsButton uses. The three
 * states are passed through unchanged.
 */
fun closeSettingsAndOpenLiveSettings(
    settingsVisible: MutableState<Boolean>,
    model: PhotoLiveViewModel,
    storage: LocalStorage,
    index: Int,
    page: MutableIntState,
    first: MutableState<*>,
    second: MutableState<*>,
    third: MutableState<*>,
) {
    setSettingsVisible(settingsVisible, false)
    openLiveSettings(model, storage, index, page, first, second, third)
}

@Composable
fun CameraReadButton(settingsVisible: MutableState<Boolean>, model: MainViewModel, activity: MainActivity) {
    TextButton(onClick = {
        setSettingsVisible(settingsVisible, false)
        model.requestAlbumCameraRead(activity)
    }) {
        Text("读取相机")
    }
}

@Composable
fun LiveSettingsButton(
    settingsVisible: MutableState<Boolean>,
    model: PhotoLiveViewModel,
    page: MutableIntState,
    storage: LocalStorage,
    index: Int,
    first: MutableState<*>,
    second: MutableState<*>,
    third: MutableState<*>,
) {
    TextButton(onClick = {
        setSettingsVisible(settingsVisible, false)
        openLiveSettings(model, storage, index, page, first, second, third)
    }) {
        Text("直播设置")
    }
}

fun clearFtpInfo(ftpInfo: MutableState<FtpIpChangedInfo?>) {
    setFtpInfo(ftpInfo, null)
}

fun hideConfirm(confirmVisible: MutableState<Boolean>) {
    setConfirmVisible(confirmVisible, false)
}

fun hideConfirmRetry(confirmRetryVisible: MutableState<Boolean>) {
    setConfirmRetryVisible(confirmRetryVisible, false)
}

fun clearSearchText(searchText: MutableState<String?>) {
    setSearchText(searchText, null)
}

fun onItemSelected(selectedItem: MutableState<PhotoLiveItem>, item: PhotoLiveItem) {
    setSelectedItem(selectedItem, item)
}

fun onIndexSelected(selectedIndex: MutableIntState, index: Int) {
    setSelectedIndex(selectedIndex, index)
}

fun onSelectionEnabledChanged(selectionEnabled: MutableState<Boolean>, enabled: Boolean) {
    setSelectionEnabled(selectionEnabled, enabled)
}

@Composable
fun ShareVisibilityTitle(title: String) {
    Text(title)
}

@Composable
fun ShareVisibilityMessage(hide: Boolean) {
    Text(
        if (hide) "确认后，观众将在分享页看不到这张照片。"
        else "确认后，观众可在分享页看到这张照片。"
    )
}

@Composable
fun ShareVisibilityConfirmButton(model: PhotoLiveViewModel, item: PhotoLiveItem, hide: Boolean, label: String) {
    // The prompt is dismissed before the visibility change. The single item is wrapped in a
    // one-element list for the list-based setter.
    TextButton(onClick = {
        model.dismissShareVisibilityPrompt()
        model.setItemsVisibility(listOf(item), hide)
    }) {
        Text(label)
    }
}
