package com.torvotra.instantprint.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.MtpCameraManager
import com.torvotra.instantprint.data.camera.UsbConnectionMode
import com.torvotra.instantprint.data.local.LocalStorage
import com.torvotra.instantprint.data.model.LogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 「今天」尺度标记（哨兵值，区别于正整数条数） */
const val CAMERA_READ_TODAY = -1

/** 关闭读取相机照片弹窗（同时把本次标记置回「自动弹出」） */
fun MainViewModel.dismissCameraReadPrompt() {
    _cameraReadPrompt.value = null
    // Resets the manual flag so the next prompt counts as automatic again.
    _cameraReadPromptManual.value = false
}

/**
 * 「从相机读取」入口：
 *  - USB 已经是 MTP，相机已接 → 直接弹读取方式选择框（不切模式、不断开）
 *  - 其它情况 → 记下目标相册，把 USB 切到「从相机下载照片」(MTP)；
 *    已是 MTP 则请求 USB 授权，等待相机就绪。
 *
 * FTP 开启（相机 FTP / FTP 服务任一）时直接返回，不动 USB 模式。
 */
fun MainViewModel.requestAlbumCameraRead(activity: MainActivity?) {
    // Returns silently, without a toast, and leaves the USB mode as it is.
    if (ftpCameraEnabled.value || ftpServerRunning.value) return
    if (usbConnectionMode.value == UsbConnectionMode.MTP && cameraConnected.value) {
        // 已经在从相机下载照片 + 相机已接 → 直接弹框
        openCameraReadDialog()
        return
    }
    // 记下目标相册，然后切模式或请求授权，等待就绪
    pendingAlbumCameraReadPool = activePoolKey.value
    // pendingAlbumCameraReadPool is set before either branch, so it is already recorded when the
    // mode switch or permission grant completes.
    if (usbConnectionMode.value != UsbConnectionMode.MTP) {
        setUsbConnectionMode(UsbConnectionMode.MTP, activity)
    } else if (activity != null) {
        autoRequestUsbPermission(activity)
    }
    _toastMessage.value = "等待相机进入读卡模式"
}

/**
 * 弹出读取相机照片对话框前，先一次性统计未读取的照片张数，
 * 并记录存储卡槽数量（[LogType.INFO] 记录）。
 *
 * 统计在 IO 线程上跑一次列目录；结束后即 endBrowse。
 */
fun MainViewModel.openCameraReadDialog() {
    val browser = browseManager()
    if (browser == null) {
        // 不支持读卡的相机品牌（[CameraBrowseCapability] 由具体品牌实现）
        addLog("读取相机照片：当前相机没有接入读卡能力（该品牌未实现 CameraBrowseCapability）", LogType.WARNING)
        _toastMessage.value = "当前连接无法读取存储卡，请检查相机 USB 模式"
        return
    }
    // 记下当前相册，作为本次读取的目标
    val pool = activePoolKey.value
    addLog("读取相机照片：正在统计卡内照片…", LogType.INFO)
    viewModelScope.launch(Dispatchers.IO) {
        browser.beginBrowse()
        val (unreadCount, slots) = try {
            // 枚举失败（协议故障/IO 异常）→ 返回安全兜底，UI 线程别被卡住
            val slotList = browser.browseStorages()
            // 未读计数：MtpCameraManager 且非打印 pool 时按**当前相册**的已读集统计；
            // 其余情况沿用 countUnread。
            val count = if (browser is MtpCameraManager && pool != "print") {
                val all = browser.allJpegHandles()
                val imported = browser.browseImportedHandles(pool)
                // Counts against the unread set of the album captured in pool, so the number shown
                // matches what that album has not yet imported.
                all.count { it !in imported }
            } else browser.countUnread()
            count to slotList
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancelling the scope stops the coroutine
            // instead of being turned into a count of 0.
            throw e
        } catch (_: Exception) {
            // On a failed enumeration the dialog still opens, showing 0 unread and no slot list.
            0 to emptyList()
        } finally {
            // Runs on success, failure and cancellation, so every beginBrowse above is paired with
            // exactly one endBrowse.
            browser.endBrowse()
        }

        // 日志：未读张数与卡槽数
        val slotCount = slots.size
        // The slot count is mentioned only on cameras with two or more slots.
        val slotInfo = if (slotCount >= 2) "，卡槽 ${slotCount} 个" else ""
        addLog("读取相机照片：未读取 ${unreadCount} 张$slotInfo", LogType.INFO)

        // 切到主线程弹框
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            // Uses the pool captured before launching, so switching albums while counting does not
            // change the read target.
            showCameraReadCount(pool, browser, slots, unreadCount)
        }
    }
}

/** 打开「相机相册」网格页 */
fun MainViewModel.openCameraBrowse() { _cameraBrowseRequested.value = true }
/** 关闭「相机相册」网格页 */
fun MainViewModel.closeCameraBrowse() { _cameraBrowseRequested.value = false }

/**
 * 执行「读取相机照片」的全部副作用：
 *  - 保存读取设置与「以后不再询问」
 *  - 自动/星标/手动的日志与进度展示
 *  - 自动读取/只读星标：真正驱动 beginBrowse → 枚举 → 去重 → import
 *
 * 自动读取路径**重新枚举句柄**（与 [openCameraReadDialog] 统计时同语义）。
 */
fun MainViewModel.handleCameraReadChoice(
    mode: String,
    dontAskAgain: Boolean,
    onStatus: (String) -> Unit,
    onDone: (imported: Int, totalBooks: Int) -> Unit,
    scanCount: Int = 0,
    slot: Int = 0,
    hasMultipleSlots: Boolean = false,
    /**
     * 触发来源：false=USB 插入/授权自动弹窗；true=点导入入口主动开启。
     * 为 true 时不写读取方式/范围/卡槽设置，弹框也仅在手动读取时关闭。
     */
    keepPrompt: Boolean = false
) {
    val storage = LocalStorage(getApplication<Application>())

    // 普通相册才有 albumId；打印 pool 等返回 null
    val albumId = PhotoPool.albumIdOf(activePoolKey.value)

    // 仅当 keepPrompt=false（USB 自动弹窗）才写读取方式/范围；
    // 卡槽单值只在非普通相册时写
    if (!keepPrompt) {
        storage.setCameraReadMode(mode)
        storage.setCameraScanCount(scanCount)
        // A regular album keeps its slot per album (below) instead of in this single shared value.
        if (albumId == null) storage.setCameraReadSlot(slot)
    }
    // 普通相册附带记「该相册最近使用卡槽」——
    // hasMultipleSlots 时才记，避免在单卡槽相册里堆积无效 key
    if (albumId != null && hasMultipleSlots) {
        storage.setAlbumCameraReadSlot(albumId, slot)
    }
    if (dontAskAgain) storage.setCameraReadDontAsk(true)
    // keepPrompt=true 时仅手动读取关弹框；其余一律关
    if (!keepPrompt || mode == "manual") dismissCameraReadPrompt()

    val browser = browseManager()
    if (browser == null) {
        // Reports a total of -1 here, while manual mode reports 0, so the two outcomes stay
        // distinguishable.
        onStatus("相机未连接或不支持该功能"); onDone(0, -1); return
    }

    // 主动开启（keepPrompt=true）且非打印 pool 时锁定当前相册作为导入目标；否则为 null。
    val pick = activePoolKey.value
    // When the prompt popped up on its own, this is null and both paths fall back to the
    // capability's pool-less browseImportedHandles/importBatch.
    val takeoverPool = if (keepPrompt && pick != "print") pick else null
    // MTP 独有方法（按相册去重/导入）只在 `MtpCameraManager` 上可用；非 MTP 回退 capability 方法。
    val mtpMgr = browser as? MtpCameraManager

    // 卡槽：null=全部卡槽，>=1=指定卡槽
    val slotId = slot.takeIf { it >= 1 }
    // A slot below 1 means every slot, and no slot hint is logged.
    val slotHint = if (slotId != null) "，卡槽：卡$slotId" else ""

    when (mode) {
        "manual" -> {
            addLog("已选择「手动读取」：请在相机相册页挑选要导入的照片", LogType.INFO)
            openCameraBrowse()
            onDone(0, 0)
        }

        "star" -> {
            // 只读**带星标**的照片。先按范围枚举候选句柄，再剔除已读，
            // 然后筛出带星标的 → 只把它们导进当前相册。
            addLog("已选择「只读星标」：正在筛选带星标照片（范围：${cameraReadScopeLabel(scanCount)}）$slotHint", LogType.INFO)
            viewModelScope.launch(Dispatchers.IO) {
                browser.beginBrowse()
                try {
                    // slotId 为 null 时遍历全部卡槽；枚举失败按空列表兜底
                    val allHandles = runCatching { browser.allJpegHandles(slotId) }.getOrDefault(emptyList())
                    // 范围为「今天」时按拍摄日筛选，否则取最近 N 张
                    val candidates = cameraReadHandlesInScope(allHandles, scanCount, takenAtMillisRef(browser))
                    if (candidates.isEmpty()) {
                        // 候选为空：记录警告并通知 UI
                        addLog("卡内没有枚举到可读取的照片（已按 JPEG 与全格式各查一次）", LogType.WARNING)
                        withContext(Dispatchers.Main) { reportNoCameraReadCandidates(onStatus, onDone) }
                        return@launch
                    }
                    // 已读过的剔除（与自动读取同语义：本就只导入新照片）
                    val imported = runCatching {
                        if (mtpMgr != null && takeoverPool != null) {
                            mtpMgr.browseImportedHandles(takeoverPool)
                        } else {
                            browser.browseImportedHandles()
                        }
                    }.getOrDefault(emptySet())
                    val unread = candidates.filterNot { imported.contains(it) }
                    if (unread.isEmpty()) {
                        addLog("卡内 ${candidates.size} 张照片此前都已读取过，本次没有新照片（如需重新导入请用「手动读取」）", LogType.INFO)
                        withContext(Dispatchers.Main) { reportNothingNew(onStatus, onDone) }
                        return@launch
                    }
                    withContext(Dispatchers.Main) { reportStarFiltering(onStatus, unread) }
                    // Star metadata is read only for unread candidates, which keeps per-photo
                    // reads to the smallest set.
                    val starredResult = browser.filterStarred(unread)
                    if (starredResult.isFailure) {
                        val reason = starredResult.exceptionOrNull()?.message ?: "星标筛选失败"
                        addLog("✗ $reason", LogType.WARNING)
                        withContext(Dispatchers.Main) {
                            reportStarFilterFailure(onStatus, reason, onDone)
                        }
                        return@launch
                    }
                    // Cannot throw here because the failure case returned above.
                    val starred = starredResult.getOrThrow()
                    if (starred.isEmpty()) {
                        addLog("卡内没有带星标的照片", LogType.WARNING)
                        withContext(Dispatchers.Main) { reportNoStarredPhotos(onStatus, onDone) }
                        return@launch
                    }
                    val (importedCount, failed) = browser.importBatch(starred) { done, total ->
                        viewModelScope.launch(Dispatchers.Main) { reportImportProgress(onStatus, done, total, true) }
                    }
                    addLog("星标照片读取完成：成功 $importedCount 张${if (failed > 0) "，失败 $failed 张" else ""}", LogType.SUCCESS)
                    withContext(Dispatchers.Main) { reportStarDone(onStatus, importedCount, failed, onDone) }
                } finally {
                    browser.endBrowse()
                }
            }
        }

        "auto" -> { // auto：读取范围内**未读**照片
            // 未读 = 范围内候选 − 已读集合。
            addLog("已选择「自动读取」：开始读取卡内照片（范围：${cameraReadScopeLabel(scanCount)}）$slotHint", LogType.INFO)
            viewModelScope.launch(Dispatchers.IO) {
                browser.beginBrowse()
                try {
                    // slotId 为 null 时遍历全部卡槽；枚举失败按空列表兜底
                    val allHandles = runCatching { browser.allJpegHandles(slotId) }.getOrDefault(emptyList())
                    // 范围为「今天」时按拍摄日筛选，否则取最近 N 张
                    val candidates = cameraReadHandlesInScope(allHandles, scanCount, takenAtMillisRef(browser))
                    if (candidates.isEmpty()) {
                        // 候选为空：记录警告并通知 UI
                        addLog("卡内没有枚举到可读取的照片（已按 JPEG 与全格式各查一次）", LogType.WARNING)
                        withContext(Dispatchers.Main) { reportNoCameraReadCandidates(onStatus, onDone) }
                        return@launch
                    }
                    val imported = runCatching {
                        if (mtpMgr != null && takeoverPool != null) {
                            mtpMgr.browseImportedHandles(takeoverPool)
                        } else {
                            browser.browseImportedHandles()
                        }
                    }.getOrDefault(emptySet())
                    // This is a set difference that keeps the order of candidates. For example, 10
                    // candidates with 3 already read leave 7 to import.
                    val all = candidates.filterNot { it in imported }
                    if (all.isEmpty()) {
                        addLog("卡内 ${candidates.size} 张照片此前都已读取过，本次没有新照片（如需重新导入请用「手动读取」）", LogType.INFO)
                        withContext(Dispatchers.Main) { reportNothingNew(onStatus, onDone) }
                        return@launch
                    }
                    // Logged only when something was actually skipped.
                    if (all.size < candidates.size) {
                        addLog("自动读取：跳过已读 ${candidates.size - all.size} 张，本次导入 ${all.size} 张", LogType.INFO)
                    }
                    val (importedCount, failed) = if (mtpMgr != null && takeoverPool != null) {
                        mtpMgr.importBatch(all, takeoverPool) { d, t ->
                            viewModelScope.launch(Dispatchers.Main) { reportImportProgress(onStatus, d, t, false) }
                        }
                    } else {
                        browser.importBatch(all) { d, t ->
                            viewModelScope.launch(Dispatchers.Main) { reportImportProgress(onStatus, d, t, false) }
                        }
                    }
                    addLog("卡内照片读取完成：成功 $importedCount 张${if (failed > 0) "，失败 $failed 张" else ""}", LogType.SUCCESS)
                    withContext(Dispatchers.Main) { reportAutoDone(onStatus, importedCount, failed, onDone) }
                } finally {
                    browser.endBrowse()
                }
            }
        }
    }
}

/**
 * 把全卡 JPEG 按「读取范围」裁剪成候选：
 *   - >0=N：取 handles 排序后的尾 N 个（视作「最近 N 张」）。
 *   - 其余（0 = 全部、[CAMERA_READ_TODAY]）：不裁；「今天」由 [cameraReadHandlesInScope] 处理。
 */
internal fun applyScanScope(handles: List<Int>, scanCount: Int): List<Int> =
    if (scanCount > 0 && handles.size > scanCount) handles.sorted().takeLast(scanCount) else handles

/** 范围标签（日志用）：[CAMERA_READ_TODAY] → 「今天」 / N → 「最近 N 张」 / 0 → 「全部未读取」。 */
private fun cameraReadScopeLabel(scanCount: Int): String = when {
    scanCount == CAMERA_READ_TODAY -> "今天"
    scanCount > 0 -> "最近 $scanCount 张"
    else -> "全部未读取"
}

/**
 * 把全卡 JPEG 按「读取范围」裁成候选句柄。
 *   - 非 [CAMERA_READ_TODAY]：沿用 [applyScanScope]，不依赖拍摄元数据。
 *   - [CAMERA_READ_TODAY]：取**拍摄日期=今天**的（本地时区）。读不到拍摄时间（null）的排除。
 * @param takenAtMillis 单张照片的拍摄时间（EPOCH 毫秒），读不到返回 null。
 */
internal suspend fun cameraReadHandlesInScope(
    handles: List<Int>,
    scanCount: Int,
    takenAtMillis: suspend (Int) -> Long?,
): List<Int> = when {
    // Any value other than CAMERA_READ_TODAY skips metadata reads entirely. 0 and other negatives
    // take all handles.
    scanCount != CAMERA_READ_TODAY -> applyScanScope(handles, scanCount)
    else -> {
        // 「今天」= 当前时刻所在公历日（本地时区 00:00 起到次日 00:00）。
        val cal = java.util.Calendar.getInstance()
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0); cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0)
        val dayStart = cal.timeInMillis
        // Adds one calendar day rather than 86,400,000 ms, so the window stays correct on 23- or
        // 25-hour daylight-saving days.
        cal.add(java.util.Calendar.DAY_OF_YEAR, 1)   // = 次日 00:00
        val dayEnd = cal.timeInMillis
        // Calls takenAtMillis once per handle, so cost grows with the number of handles on the
        // card. Handles with no capture time never count as today.
        handles.filter { h ->
            val t = takenAtMillis(h)
            // 拍摄日=今天才计；非今天或读不到拍摄时间的都不计。
            t != null && t in dayStart until dayEnd
        }
    }
}

/**
 * 自动读取（auto）的**读前去重选单**：
 * 先按 [scanCount] 裁剪，再剔除 [imported] 中已读过的句柄（纯本地集合差，无 MTP 开销）。
 */
internal fun selectAutoReadHandles(
    allHandles: List<Int>,
    imported: Set<Int>,
    scanCount: Int,
): List<Int> = applyScanScope(allHandles, scanCount).filterNot { it in imported }
