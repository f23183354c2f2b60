package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraObjectKey
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.EosEventPollFallback
import com.torvotra.instantprint.data.camera.core.EosKeepDeviceOnAction
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import com.torvotra.instantprint.data.camera.core.session.CameraSessionPool
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WotuCameraManager(
    private val context: Context,
    private val eventScope: CoroutineScope,
    private val router: CameraEventRouter,
    private val sessionPool: CameraSessionPool
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability,
    CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    companion object {
        // Canon 保活判死阈值：连续失败次数与距上次命令成功的最短时长。
        private const val CANON_KEEPALIVE_MAX_FAILURES = 3
        private const val CANON_KEEPALIVE_DEADLINE_MS = 60_000L
    }

    // Canon 防休眠保活协程。
    private var canonKeepAliveJob: Job? = null

    private var fallback: CameraManager? = null
    // 当前的 PTP 命令执行器；为空时保活循环结束。
    internal var sync: PtpCommandExecutor? = null

    // 最近一次命令成功的时刻（毫秒），保活判死时参考。
    @Volatile
    private var lastCommandOkAtMs: Long = 0L

    // 已分发过的对象句柄。
    private val dispatchedHandles = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    // photoId → 当前有效句柄。
    private val handleById = ConcurrentHashMap<String, Int>()

    // ==================== Canon 定时保活 + 链路判死 ====================

    /**
     * Canon 防休眠保活：每 25s 发一次 0x911D（[EosKeepDeviceOnAction]）。
     * 连续 [CANON_KEEPALIVE_MAX_FAILURES] 次失败且距上次命令成功已达 [CANON_KEEPALIVE_DEADLINE_MS]
     * 才判"链路已死"：标记会话失败、停止保活并上报断连；否则只记录日志继续保活。
     */
    private fun startCanonKeepAlive() {
        // Cancel any earlier loop first so that only one keep-alive job ever sends 0x911D.
        canonKeepAliveJob?.cancel()
        canonKeepAliveJob = eventScope.launch {
            var firstSent = true
            while (isActive) {
                val s = sync ?: break
                // CancellationException is rethrown so cancelling the job stops the loop. Any
                // other exception becomes null and is only logged.
                val r = try { EosKeepDeviceOnAction().execute(liveViewCtx(s)) }
                catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    log("Canon 防休眠保活异常（忽略）: ${e.message}", "WARNING"); null
                }
                // A thrown call is never passed to recordKeepalive, so it does not add to the
                // failure count. The loop just waits and retries.
                if (r == null) {
                    delay(25_000L)
                    // After a thrown first attempt, the startup tag is never logged.
                    firstSent = false
                    continue
                }
                val tag = if (firstSent) {
                    firstSent = false
                    "Canon 防休眠保活启动（0x911D，每 25s）"
                } else "Canon 防休眠保活"
                log("$tag: success=${r.success} io=${r.io}", "POLL")
                // 记录本次保活结果，返回连续失败次数。
                val fails = sessionPool.recordKeepalive(r.success, "io=${r.io}")
                // Three failures alone are not enough. For example, 3 failures with the last
                // successful command 40 000 ms ago keeps the loop running, while the same at 60
                // 000 ms ends it.
                if (!r.success && fails >= CANON_KEEPALIVE_MAX_FAILURES) {
                    // 保活失败不等于链路已死：只有距上次命令成功已达期限才判死。
                    val sinceOk = System.currentTimeMillis() - lastCommandOkAtMs
                    if (sinceOk >= CANON_KEEPALIVE_DEADLINE_MS) {
                        log("✗ 佳能链路判死：0x911D 连续 $fails 次失败，且已 ${sinceOk}ms 没有任何命令成功 ⇒ 上报链路已死，交上层整机重连", "ERROR")
                        sessionPool.markFailed("0x911D 连续 ${fails} 次失败（${sinceOk}ms 零成功）")
                        // Cancelling its own job does not end the current iteration, so the break
                        // below is still needed.
                        stopCanonKeepAlive()
                        router.onUsbConnectivity(false)
                        notifyConnectionLost("Canon 保活连续 ${fails} 次失败（${sinceOk}ms 零成功）")
                        break
                    }
                    log("佳能保活失败第 $fails 次，但 ${sinceOk}ms 内有命令成功（取景/取图占用通道）⇒ 暂不判死", "INFO")
                }
                delay(25_000L)
            }
        }
    }

    private fun stopCanonKeepAlive() {
        canonKeepAliveJob?.cancel(); canonKeepAliveJob = null
    }

    // ==================== 降级回退轮询 ====================

    /**
     * 降级轮询：枚举所有存储上的对象句柄，分发尚未分发过的新句柄。
     * 异常时只记日志并返回空列表。
     */
    private suspend fun canonPollHandlesFallback(worker: PtpCommandExecutor): List<Int> {
        return try {
            val all = mutableListOf<Int>()
            for (sid in getStorageIds(worker)) all += getObjectHandles(worker, sid)
            // Compare against a snapshot so that handles dispatched in the loop below do not
            // change the set being compared.
            val fresh = EosEventPollFallback.newHandles(dispatchedHandles.toSet(), all)
            for (h in fresh) dispatchHandle(h)
            if (fresh.isNotEmpty()) log("Canon 降级回退轮询: 新句柄 ${fresh.size} 个", "INFO")
            fresh
        } catch (e: Exception) {
            log("Canon 降级回退轮询异常: ${e.message}", "WARNING"); emptyList()
        }
    }

    // ==================== 照片 ID ====================

    /** 由文件名和大小派生稳定的 photoId（不含句柄）。 */
    private fun stablePhotoId(name: String, size: Long): String = "obj_" + CameraObjectKey(name, size).uniqueId

    /** 返回稳定 photoId，并在句柄有效（非 0）时记入 handleById。 */
    private fun photoIdOf(handle: Int, name: String, size: Long): String = stablePhotoId(name, size).also { if (handle != 0) handleById[it] = handle }

}
