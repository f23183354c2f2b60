package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WotuCameraManager :
    CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {
    @Volatile
    private var lastPanasonicAliveAt = 0L
    @Volatile
    private var panasonicAliveFailStreak = 0
    @Volatile
    private var panasonicBaselineReady = false

    internal var sync: PtpCommandExecutor? = null
    /**
     * With SupervisorJob, one failed retry coroutine does not cancel the others.
     */
    private val eventScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var currentBrand: CameraBrand? = null

    // 松下（Lumix）拍照不主动推送事件，只能靠句柄列表重枚举 + 差集感知新照片
    private val panasonicKnownHandles = mutableSetOf<Int>()
    private val panasonicHandleAttempts = mutableMapOf<Int, Int>()
    private val panasonicHandleCooldownUntil = mutableMapOf<Int, Long>()
    private val dispatchedHandles = mutableSetOf<Int>()

    internal suspend fun refreshPanasonicObjectsOnce(reason: String) {
        val exec = sync ?: return
        val ohs = getObjectHandles(exec, 0x10001)
        // An empty list counts as a failed round, so the alive time and fail streak stay
        // unchanged.
        if (ohs.isEmpty()) {
            log("松下重枚举（$reason）：句柄列表为空，本轮放弃", "WARNING")
            return
        }
        // 枚举成功 → 相机仍在线
        lastPanasonicAliveAt = System.currentTimeMillis()
        panasonicAliveFailStreak = 0

        // 尚无基线：本轮只记账，不派发取图
        if (!panasonicBaselineReady) {
            panasonicKnownHandles.clear()
            panasonicKnownHandles.addAll(ohs)
            // 仍在待补传中的句柄不进基线，留给后续差集
            panasonicKnownHandles.removeAll(getPanasonicPendingHandles().intersect(ohs.toSet()))
            panasonicBaselineReady = true
            log("松下基线补建成功：${ohs.size} 个对象已记账（本轮不派发取图）", "SUCCESS")
            return
        }

        // add() returns false for handles already in the baseline, so this keeps only unseen
        // handles and records them in the same pass. A handle listed twice is kept once.
        val freshHandles = ohs.filterNot { !panasonicKnownHandles.add(it) }
        if (freshHandles.isEmpty()) {
            log("松下重枚举（$reason）：无新对象（共 ${ohs.size} 个）")
            return
        }

        // 差集覆盖整张表（且不止一个对象）= 与基线零交集
        val zeroOverlap = freshHandles.size == ohs.size && ohs.size > 1
        if (freshHandles.size < 30 && !zeroOverlap) {
            log("松下重枚举（$reason）：新对象 ${freshHandles.size} 个 / 共 ${ohs.size} 个 → 开始取图", "SUCCESS")
            for (h in freshHandles) {
                dispatchHandle(h)
            }
            return
        }

        // 差集暴涨或零交集：判定句柄整体重排，重建基线并只补取末尾几张
        panasonicKnownHandles.clear()
        panasonicKnownHandles.addAll(ohs)
        panasonicKnownHandles.removeAll(getPanasonicPendingHandles().intersect(ohs.toSet()))
        val pendingBefore = getPanasonicPendingHandles().size
        getPanasonicPendingHandles().retainAll(ohs.toSet())
        val droppedPending = pendingBefore - getPanasonicPendingHandles().size
        if (droppedPending > 0) {
            log("松下待补传清理：$droppedPending 个旧句柄已不在卡上（句柄重排后无意义）", "INFO")
        }
        panasonicHandleAttempts.keys.retainAll(ohs.toSet())
        panasonicHandleCooldownUntil.keys.retainAll(ohs.toSet())
        panasonicBaselineReady = true
        // At most the last three handles are fetched; a shorter list yields fewer.
        val tail = ohs.takeLast(3)
        log(
            "⚠ 松下重枚举（$reason）：差集 ${freshHandles.size}/${ohs.size} 个" +
                (if (zeroOverlap) "（与基线零交集）" else "") +
                " ⇒ 判定**句柄整体重排**（在相机里删了照片 / 换卡 / 卡重新挂载都会这样），重建基线并**放弃批量派发**，只补取末尾 " +
                "${tail.size} 张" +
                (if (tail.isNotEmpty()) "（" + tail.joinToString("，") { "0x" + it.toUInt().toString(16) } + "）" else ""),
            "WARNING",
        )
        for (h in tail) {
            dispatchHandle(h)
        }
    }

    private fun panasonicRequeueFailedHandle(handle: Int) {
        if (currentBrand != CameraBrand.PANASONIC) return
        // The handle joins the pending set before the attempt check, so it stays pending even
        // after retries stop.
        getPanasonicPendingHandles().add(handle)
        val prevAttempts = panasonicHandleAttempts[handle] ?: 0
        val n = prevAttempts + 1
        panasonicHandleAttempts[handle] = n
        // 失败达 3 次：本轮不再重试，只留在待补传里
        if (n >= 3) {
            log(
                "松下句柄 0x${handle.toUInt().toString(16)} 已失败 $n 次，本轮停止重试（仍记入待补传，重连后基线会剔除它，下轮再捞）",
                "WARNING",
            )
            return
        }
        // Taking the handle out of both sets lets the delayed dispatch and the next re-enumeration
        // treat it as new again.
        panasonicKnownHandles.remove(handle)
        dispatchedHandles.remove(handle)
        // 冷却按失败次数指数增长，上限 30s
        val cooldownMs = minOf(30_000L, 6000L shl prevAttempts.coerceIn(0, 3))
        panasonicHandleCooldownUntil[handle] = System.currentTimeMillis() + cooldownMs
        log(
            "松下句柄 0x${handle.toUInt().toString(16)} 取图失败（第 $n 次）⇒ 退回基线外，冷却 ${cooldownMs}ms 后再试（先让路，别把通道占死）",
            "WARNING",
        )
        eventScope.launch {
            // 冷却结束后再取这个句柄
            delay(cooldownMs)
            dispatchHandle(handle)
        }
    }

}
