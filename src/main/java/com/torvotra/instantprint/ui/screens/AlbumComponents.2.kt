package com.torvotra.instantprint.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.ui.FtpIpChangedInfo
import com.torvotra.instantprint.ui.MainActivity
import com.torvotra.instantprint.ui.MainViewModel
import com.torvotra.instantprint.ui.PhotoLiveItem
import com.torvotra.instantprint.ui.PhotoLiveUploadStatus
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import com.torvotra.instantprint.ui.UploadPhase
import com.torvotra.instantprint.ui.UploadQuickScope
import com.torvotra.instantprint.ui.components.Toast
import com.torvotra.instantprint.ui.setUsbConnectionMode

// ── Main screen ───────────────────────────────────────────────────────────────

private fun readFilter1(t: MutableState<PhotoLiveFilter>) = t.value

private fun readFlag4(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag5(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag7(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag8(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readTime13(t: MutableState<Long?>) = t.value

/**
 * Taken time falls back in order: a positive dateTaken, then a time parsed from the filename, then
 * one resolved from the local uri; a dateTaken of 0 or less counts as missing.
 */
private fun takenTimeOf(context: Context, item: PhotoLiveItem): Long? =
    item.dateTaken.takeIf { it > 0L }
        ?: parseFilenameTakenTime(item.filename)
        ?: resolveLocalPhotoTakenTime(context, item.uri)

// Buckets are 30 minutes wide; a null bucket matches every item.
private fun inTimeBucket(
    takenTimeById: Map<String, Long?>,
    item: PhotoLiveItem,
    timeBucket: Long?
): Boolean {
    if (timeBucket == null) return true
    // Once a bucket is chosen, an item whose taken time is unknown is always hidden rather than
    // matched.
    val taken = takenTimeById[item.id] ?: return false
    // 1800000 ms is 30 minutes, so a photo taken at 3600000 ms lands in bucket 2, and anything
    // from 3600000 to 5399999 shares it.
    val itemBucket = taken / 1800000L
    return itemBucket == timeBucket
}

private fun readItem16(t: MutableState<PhotoLiveItem?>) = t.value

private fun readIndex19(t: MutableIntState) = t.intValue

private fun readIndex22(t: MutableIntState) = t.intValue

private fun readIndex26(t: MutableIntState) = t.intValue

private fun readFlag29(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag30(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag33(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag34(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag36(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag37(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag39(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag40(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag42(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag43(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFtpInfo45(t: MutableState<FtpIpChangedInfo?>) = t.value

private fun readFlag54(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag55(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readSelectedIds57(t: MutableState<Set<String>>): Set<String> = t.value

private fun readFlag60(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag61(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag63(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag64(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag66(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag67(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag69(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag70(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag72(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag73(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag75(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag76(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readFlag78(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag79(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readText81(t: MutableState<String?>) = t.value

private fun readFlag84(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag85(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun readText87(t: MutableState<String>) = t.value

private fun readFlag97(t: MutableState<Boolean>): Boolean = t.value

private fun writeFlag98(t: MutableState<Boolean>, v: Boolean) { t.value = v }

private fun countPhase(items: List<PhotoLiveItem>, phase: UploadPhase): Int =
    items.count { it.status == PhotoLiveUploadStatus.UPLOADING && it.phase == phase }

fun callback139(text88: MutableState<String>, text: String) {
    text88.writeText88(text)
}

fun callback141(flag30: MutableState<Boolean>) {
    writeFlag73(flag30, true)
}

fun callback154(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    flag43: MutableState<Boolean>,
    flag33: MutableState<Boolean>,
    flag34: MutableState<Boolean>
) {
    openLiveSettings(listVm, storage, gridColumns, manageIndex, flag43, flag33, flag34)
}

fun callback156(flag30: MutableState<Boolean>) {
    writeFlag70(flag30, true)
}

fun callback158(listVm: PhotoLiveViewModel) {
    listVm.resumeQueuedUploads()
}

fun callback161(flag57: MutableState<Boolean>, on: Boolean) {
    writeFlag5(flag57, on)
}

fun callback163(flag57: MutableState<Boolean>, on: Boolean) {
    writeFlag8(flag57, on)
}

fun callback165(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    flag43: MutableState<Boolean>,
    flag33: MutableState<Boolean>,
    flag34: MutableState<Boolean>
) {
        // Same as callback154 except the settings open with resumeInFlight set.
        openLiveSettings(listVm, storage, gridColumns, manageIndex, flag43, flag33, flag34, resumeInFlight = true)
}

fun callback167(
    bucketByFilter: Map<String, Long?>,
    filter1: MutableState<PhotoLiveFilter>,
    takenTime13: MutableState<Long?>,
    chip: PhotoLiveFilter
) {
    // Tapping the chip that is already active leaves the current bucket untouched.
    if (readFilter1(filter1) != chip) {
        filter1.setFilter(chip)
        // Each chip restores the bucket last chosen under it, keyed by the filter's name; a chip
        // never given one gets null, which matches every item.
        takenTime13.setTakenTime(bucketByFilter[chip.name])
    }
}

fun callback169(
    bucketByFilter: MutableMap<String, Long?>,
    takenTime13: MutableState<Long?>,
    filter1: MutableState<PhotoLiveFilter>,
    target: Long?
) {
    takenTime13.setTakenTime(target)
    // Remembers the bucket under the active filter so callback167 can restore it when this chip is
    // chosen again.
    bucketByFilter[readFilter1(filter1).name] = target
}

fun callback171(showImageMoreSheet: MutableState<Boolean>, v: Boolean) {
    writeFlag85(showImageMoreSheet, v)
}

fun callback173(selectedIds55: MutableState<Set<String>>, ids: Set<String>) {
    selectedIds55.setSelectedIds(ids)
}

fun callback175(
    selectionMode54: MutableState<Boolean>,
    selectedIds55: MutableState<Set<String>>,
    id: String
) {
    writeFlag55(selectionMode54, true)
    // Adding to a set makes a repeated id a no-op, so the selection never holds duplicates.
    selectedIds55.setSelectedIds(
        readSelectedIds57(selectedIds55) + id
    )
}

fun callback177(
    imageMoreTarget16: MutableState<PhotoLiveItem?>,
    imageMoreRotationDegrees19: MutableIntState,
    imageMoreLandscapeBias22: MutableIntState,
    item: PhotoLiveItem,
    rotation: Int,
    landscapeBias: Int
) {
    imageMoreTarget16.setItem(item)
    imageMoreRotationDegrees19.setIndex20(rotation)
    imageMoreLandscapeBias22.setIndex23(landscapeBias)
}

fun callback185(appCtx: Context, flag30: MutableState<Boolean>) {
    writeFlag30(flag30, false)
    // The flag is written with apply, so the key is persisted asynchronously after the in-memory
    // flag is already off.
    appCtx.getSharedPreferences("photo_live_guide", Context.MODE_PRIVATE)
        .edit().putBoolean("upload_grid_v1", true).apply()
}

fun callback188(
    pendingCount: Int,
    items: List<PhotoLiveItem>,
    flag30: MutableState<Boolean>,
    filter1: MutableState<PhotoLiveFilter>,
    takenTime13: MutableState<Long?>,
    flag72: MutableState<Boolean>
) {
    // The order matters: pending uploads win, then items awaiting confirmation, and only otherwise
    // is flag72 raised.
    when {
        pendingCount > 0 -> writeFlag70(flag30, true)
        items.any { it.phase == UploadPhase.AWAITING_CONFIRMATION } -> {
            filter1.setFilter(PhotoLiveFilter.UPLOADING)
            // The bucket is cleared so a time filter cannot hide the items awaiting confirmation.
            takenTime13.setTakenTime(null)
        }
        else -> writeFlag73(flag72, true)
    }
}

fun callback190(listVm: PhotoLiveViewModel) {
    listVm.cancelUpload()
}

fun callback193(selectionMode54: MutableState<Boolean>, v: Boolean) {
    writeFlag55(selectionMode54, v)
}

fun callback195(selectedIds55: MutableState<Set<String>>, ids: Set<String>) {
    selectedIds55.setSelectedIds(ids)
}

fun callback197(flag60: MutableState<Boolean>) {
    writeFlag61(flag60, true)
}

fun callback199(flag78: MutableState<Boolean>) {
    writeFlag79(flag78, true)
}

fun callback204(
    items: List<PhotoLiveItem>,
    context: Context,
    selectedIds55: MutableState<Set<String>>,
    text82: MutableState<String?>,
    selectionMode54: MutableState<Boolean>
) {
    // The saved order follows the list in items, not the order the ids were selected in; ids with
    // no matching item are dropped.
    val toSave = items.filter { it.id in readSelectedIds57(selectedIds55) }
    // With nothing selected the user is told to pick photos first and no download starts.
    if (toSave.isEmpty()) {
        Toast.makeText(context, "请先选择照片", 0).show()
        return
    }
    text82.writeText82("准备保存 0/${toSave.size}")
    downloadItemsToGallery(
        context = context,
        items = toSave,
        onProgress = { index, total ->
            text82.writeText82("正在保存 $index/$total…")
        },
        onComplete = { saved, failed ->
            text82.writeText82(null)
            val msg = if (failed > 0) "已保存 $saved 张，$failed 张失败" else "已保存 $saved 张到手机相册"
            Toast.makeText(context, msg, 0).show()
            selectedIds55.setSelectedIds(emptySet())
            writeFlag55(selectionMode54, false)
        }
    )
}

fun callback206(vm: PhotoLiveViewModel, scope: UploadQuickScope) {
    vm.setUploadScope(scope)
}

fun callback208(viewModel: MainViewModel, activity: MainActivity, mode: UsbConnectionMode) {
    viewModel.setUsbConnectionMode(mode, activity)
}

fun callback210(viewModel: MainViewModel, on: Boolean) {
    viewModel.setFtpCameraEnabled(on)
}

fun callback212(showSettings34: MutableState<Boolean>) {
    writeFlag34(showSettings34, false)
}

/**
 * Opening settings reloads categories, restores the manage index saved for this column count, and
 * sets up focus before the settings flag turns on.
 */
private fun openLiveSettings(
    listVm: PhotoLiveViewModel,
    storage: LocalStorage,
    gridColumns: Int,
    manageIndex: MutableIntState,
    focusWifiSsid: MutableState<Boolean>,
    focusWifiPassword: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    resumeInFlight: Boolean = false
) {
    listVm.loadCategories(true)
    manageIndex.setIndex27(storage.getAlbumCameraReadSlot(gridColumns))
    // The Wi-Fi name field is focused only when reopened with resumeInFlight; the password field
    // is always left unfocused.
    writeFlag40(focusWifiSsid, resumeInFlight)
    writeFlag43(focusWifiPassword, false)
    writeFlag34(showSettings, true)
}
