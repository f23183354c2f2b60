/*
 * Extension functions on MainViewModel that run the remote-shoot live-view page. Opening checks
 * the connection and the live-view capability, resets the page flows, then starts a status-mirror
 * job and a frame-decoding job, which are stored in liveViewStatusJob and liveViewFrameJob.
 * Closing cancels both jobs, clears the same flows and asks the host to stop streaming once. Focus
 * and capture act on the same host and guard against repeated taps with _isFocusing and
 * _isCapturing.
 */
package com.torvotra.instantprint.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull

/** 取景预览解码的目标边长（像素），用于计算 inSampleSize */
private const val LIVE_VIEW_MAX_SIDE = 800

/** 取当前相机管理器的取景能力，不支持则 null */
fun MainViewModel.liveViewHost(): CameraLiveViewCapability? {
    val cm = cameraTransferRepository.cameraManager
    // A manager that implements the capability but reports supportsLiveView() == false is treated
    // like one without it, so every caller sees null.
    return (cm as? CameraLiveViewCapability)?.takeIf { it.supportsLiveView() }
}

/**
 * 打开"远程拍摄"取景页。
 * 前置校验：相机已连接 + 该品牌管理器支持取景（PTP）；然后启动图传。
 */
fun MainViewModel.openRemoteShoot() {
    // An already visible page returns here, so a second tap never restarts the jobs.
    if (_remoteShootVisible.value) return
    if (!_cameraConnected.value) {
        _toastMessage.value = "相机未连接，请先连接相机"
        return
    }
    val host = liveViewHost()
    if (host == null) {
        _toastMessage.value = "当前相机不支持实时取景（遥控拍摄需要相机处于「电脑遥控 / PTP」模式）"
        addLog("遥控拍摄：当前管理器不支持取景（可能是 MTP 通路或该品牌尚未接入）", LogType.WARNING)
        return
    }

    // 重置页面状态，防止残留上一次的取景画面 / 提示
    _remoteShootVisible.value = true
    _liveViewBitmap.value = null
    _liveViewFrameSeq.value = 0L
    _liveViewHint.value = "正在启动取景…"
    _isFocusing.value = false

    // The lost-camera callback rechecks visibility, so a disconnect after the page has closed does
    // nothing.
    mirrorLiveViewState(host) { if (_remoteShootVisible.value) closeRemoteShoot() }
    startLiveViewPipeline(host)
    addLog("遥控拍摄：打开取景页", LogType.INFO)
}

/** 关闭取景页并停止图传。 */
fun MainViewModel.closeRemoteShoot() {
    val wasVisible = _remoteShootVisible.value
    // Both jobs are cancelled before the flows are cleared, so their collectors stop writing into
    // the state being reset.
    liveViewFrameJob?.cancel()
    liveViewFrameJob = null
    liveViewStatusJob?.cancel()
    liveViewStatusJob = null
    _liveViewBitmap.value = null
    _remoteShootVisible.value = false
    _liveViewStatus.value = LiveViewStatus.STOPPED
    _liveViewHint.value = null
    _liveViewFrameSeq.value = 0L
    _isFocusing.value = false
    if (!wasVisible) return  // 已经关闭过，避免重复 stopLiveView / addLog（自动退出 + 用户手动点都可能触发）
    // stopLiveView runs in a new viewModelScope coroutine, not the cancelled jobs, so it still
    // executes. If the manager no longer offers live view, no stop call is made.
    liveViewHost()?.let { host ->
        viewModelScope.launch {
            runCatching { host.stopLiveView() }.onFailure { ex ->
                addLog("关闭取景异常（已忽略）: ${ex.message}", LogType.WARNING)
            }
        }
    }
    addLog("遥控拍摄：关闭取景页", LogType.INFO)
}

/** 点一次对焦。进行中忽略重复点击；完成后给一句结果提示。 */
fun MainViewModel.focusRemoteShoot() {
    if (_isFocusing.value) return
    val host = liveViewHost()
    if (host == null) {
        _toastMessage.value = "相机未连接或不支持对焦"
        return
    }
    // The flag is set before launching and cleared in finally, so a failure or cancellation still
    // frees the next tap.
    _isFocusing.value = true
    viewModelScope.launch {
        try {
            // focusLiveView yields a Result holding Boolean?, where null means the camera gave no
            // lock state. It runs on the IO dispatcher.
            val result = withContext(Dispatchers.IO) { host.focusLiveView() }
            result.onSuccess { locked ->
                _liveViewHint.value = when (locked) {
                    true -> "已合焦"
                    false -> "未合焦：可再点一次对焦，或调整与主体的距离"
                    null -> "已触发对焦"  // 未返回合焦状态
                }
                addLog("遥控拍摄对焦完成: locked=$locked", LogType.SUCCESS)
            }.onFailure { e ->
                _liveViewHint.value = "对焦失败：${e.message ?: "未知原因"}"
                addLog("遥控拍摄对焦失败: ${e.message}", LogType.WARNING)
            }
        } finally {
            _isFocusing.value = false
        }
    }
}

/** 快门拍摄：复用现有拍照流程。 */
fun MainViewModel.captureRemoteShoot() {
    // No live-view host is required here, so shooting still works in the UNSUPPORTED state.
    if (_isCapturing.value) return
    if (!_cameraConnected.value) {
        _toastMessage.value = "相机已断开，无法拍摄"
        return
    }
    _liveViewHint.value = "拍摄中…"
    capturePhoto()
}

/**
 * 启动图传主链路并把管理器回传的 JPEG 解码成 Bitmap。
 * 取景帧是高频的，**只保留最新一帧、不入库、不写日志**。
 */
private fun MainViewModel.startLiveViewPipeline(host: CameraLiveViewCapability) {
    // Cancelling first ensures repeated opens never leave two collectors feeding the bitmap.
    liveViewFrameJob?.cancel()
    liveViewFrameJob = viewModelScope.launch {
        // A start failure is only logged, and collection still proceeds, so frames emitted later
        // are still shown.
        runCatching { host.startLiveView() }.onFailure { e ->
            addLog("取景启动异常: ${e.message}", LogType.WARNING)
        }
        host.liveViewFrames
            .filterNotNull()
            .conflate()   // 解码慢时只保留最新一帧，避免堆积造成延迟
            .collect { jpeg ->
                val bmp = runCatching { withContext(Dispatchers.Default) { decodeLiveViewBitmap(jpeg) } }
                    .getOrNull()
                // A frame that fails to decode keeps the previous bitmap instead of blanking the
                // view.
                if (bmp != null) _liveViewBitmap.value = bmp
            }
    }
}

/**
 * 把相机/管理器侧的状态镜像到 UI 状态，并处理"自动退出"：
 *  - 相机在取景中途断开 → 自动退出
 *  - 进入"不支持 USB 取景（MTP）"→ 不退出，只在区域显示提示，仍可直接快门拍摄
 *  - NO_FRAME（相机没出画面）→ 提示"等相机出画面"，不退出
 * 同时持续显示最新错误原因。
 */
fun MainViewModel.mirrorLiveViewState(host: CameraLiveViewCapability, onCameraLost: () -> Unit) {
    liveViewStatusJob?.cancel()
    liveViewStatusJob = viewModelScope.launch {
        // All four collectors are children of one job, so a single cancel stops them together.
        launch {
            host.liveViewStatus.collect { st ->
                _liveViewStatus.value = st
                // Status, error and focus results all write _liveViewHint, and the last write
                // wins. An error text is replaced at the next status change.
                _liveViewHint.value = when (st) {
                    LiveViewStatus.STARTING    -> "正在启动取景…"
                    LiveViewStatus.STREAMING   -> null
                    LiveViewStatus.NO_FRAME    -> "正在等相机出画面（首次取景约需 1~3 秒）"
                    LiveViewStatus.UNSUPPORTED -> "该相机暂不支持 USB 取景，仍可直接拍摄"
                    LiveViewStatus.STOPPED     -> "取景已停止"
                    LiveViewStatus.IDLE        -> null
                }
            }
        }
        // 管理器报告的最新错误原因，非空时显示在提示区
        launch {
            host.liveViewLastError.collect { err ->
                if (!err.isNullOrBlank()) _liveViewHint.value = err
            }
        }
        launch {
            host.liveViewFrameSeq.collect { _liveViewFrameSeq.value = it }
        }
        // 相机在取景中途断开 → 自动退出
        launch {
            _cameraConnected.collect { connected ->
                if (!connected) {
                    addLog("取景：相机已断开，自动退出", LogType.WARNING)
                    onCameraLost()
                }
            }
        }
    }
}

/**
 * 把取景帧字节解码为 Bitmap：
 *  - 第一次 inJustDecodeBounds 读尺寸；
 *  - 第二次按 inSampleSize 缩小到接近 LIVE_VIEW_MAX_SIDE 再解码，省内存。
 */
private fun decodeLiveViewBitmap(jpeg: ByteArray): Bitmap? {
    if (jpeg.isEmpty()) return null
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // In bounds-only mode no pixels are decoded; only outWidth and outHeight are filled. A
    // nonpositive size means the bytes are not a readable image.
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opt)
    if (opt.outWidth <= 0 || opt.outHeight <= 0) return null
    val real = BitmapFactory.Options().apply {
        inSampleSize = sampleSizeFor(opt.outWidth, opt.outHeight, LIVE_VIEW_MAX_SIDE)
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, real) }.getOrNull()
}

/** 计算 inSampleSize：长边按 2^k 缩小后仍不小于 maxSide 的最大 2^k（至少为 1）。 */
private fun sampleSizeFor(width: Int, height: Int, maxSide: Int): Int {
    var longSide = maxOf(width, height)
    var size = 1
    // 1920×1080: 960 ≥ 800 gives size 2 and long side 960, then 480 < 800 stops, so the result is
    // 2 (about 960×540). A long side under 1600 gives 1.
    while (longSide / 2 >= maxSide) {
        size *= 2
        longSide /= 2
    }
    return size
}
