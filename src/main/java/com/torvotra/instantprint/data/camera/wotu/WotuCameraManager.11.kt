package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.SonyRetrieveObjectHandlesAction
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum

class WotuCameraManager(
    private val context: Context
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost,
    CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    internal var currentBrand: CameraBrand? = null

    override var sync: PtpCommandExecutor? = null

    /** Sony L0：上次跑 GetObjectHandles 枚举的时刻，用于 2500ms 限频。 */
    private var lastSonyHandleEnumAt = 0L

    /** Sony L0：首轮枚举只建基线不派发——避免把卡里已有的历史照片当新拍派发。 */
    @Volatile
    private var sonyBaselineReady = false

    /** Sony L0：枚举进行中标志，进行中再次调用直接跳过。 */
    @Volatile
    private var sonyHandleEnumBusy = false

    /**
     * Sony L0 停用门闩：相机明确拒绝（io=OK 的失败）、未声明 0x1007
     * 或连续 2 次不可用时置位，本次连接不再枚举。
     */
    private var sonyHandleEnumDisabled = false

    /** Sony L0 连续失败计数，达 2 次停用；枚举成功时清零。 */
    private var sonyHandleEnumFails = 0

    /**
     * Sony L0 形态标志：false=全存储枚举；true=先 GetStorageIds 解析 storageId 再枚举
     * （基线未建时首次 io 失败即切换）。
     */
    private var sonyL0ResolveStorage = false

    /** Sony L0 已知对象句柄集合，新句柄 = 本轮枚举结果与它的差集。 */
    private val sonyKnownHandles = mutableSetOf<Int>()

    /**
     * Sony L0：用 GetObjectHandles 重枚举对象句柄，与已知集合做差集，把新句柄派发出去。
     * 首轮只建立基线不派发。仅 SONY 品牌生效；其他品牌直接 return。
     */
    private suspend fun refreshSonyObjects(reason: String) {
        if (currentBrand != CameraBrand.SONY) return
        if (sonyHandleEnumDisabled) return
        val sy = sync ?: return
        if (sonyHandleEnumBusy) return

        // 限频：距上轮不足 2500ms 则跳过
        val now = System.currentTimeMillis()
        // 0 means never run, so the first call is never throttled.
        if (lastSonyHandleEnumAt > 0 && now - lastSonyHandleEnumAt < 2500) {
            log("Sony L0 重枚举（$reason）距上轮不足 2500ms，跳过")
            return
        }

        // 未声明 GetObjectHandles（0x1007）→ 记停用不再试
        if (!supports(0x1007)) {
            sonyHandleEnumDisabled = true
            log("Sony 未声明 0x1007（GetObjectHandles）⇒ 本次连接停用 L0 兜底，其余路径不变", "INFO")
            return
        }

        sonyHandleEnumBusy = true
        // Stamped before executing, so failed attempts also start the 2500 ms gap. Example: run at
        // t=1000, call at t=3000 skipped, t=3600 runs.
        lastSonyHandleEnumAt = now
        try {
            run {
                // 形态1：全存储枚举；形态2：先 GetStorageIds 解析 storageId 再枚举
                val action = if (!sonyL0ResolveStorage) {
                    SonyRetrieveObjectHandlesAction()
                } else {
                    SonyRetrieveObjectHandlesAction(null)
                }
                val ar = action.execute(actionCtx(sy))
                if (!ar.success) {
                    sonyHandleEnumFails++
                    log("Sony L0 句柄枚举失败（io=${ar.io}，形制=${if (sonyL0ResolveStorage) "GetStorageIds+0x1007" else "全存储0x1007"}，第 $sonyHandleEnumFails 次） —— 对齐喵图 `Failed to detect objectAdded(call GetObjectHandlesCommand). Err:`", "WARNING")
                    when (ar.io) {
                        // io=OK with no success means the camera answered and refused, so retrying
                        // cannot help. It disables at once, whatever the fail count.
                        UsbIoResultEnum.OK -> {
                            sonyHandleEnumDisabled = true
                            log("Sony L0 被相机明确拒绝（io=OK，说明本模式不支持 0x1007，卡不可见）⇒ 本次连接直接停用，不再重试；收图仍由事件路 + 缓冲区排空负责", "WARNING")
                        }
                        else -> {
                            // The form switches only before the baseline exists, and only once.
                            // Example: first try fails on io, second uses GetStorageIds; if that
                            // fails too, the count reaches 2 and enumeration is disabled.
                            if (!sonyBaselineReady && !sonyL0ResolveStorage) {
                                sonyL0ResolveStorage = true
                                log("Sony L0 下次改用 GetStorageIds 解析 storageId 后重试（喵图 §3-④ 取列表链）", "INFO")
                            }
                            if (sonyHandleEnumFails >= 2) {
                                sonyHandleEnumDisabled = true
                                log("Sony L0 连续 ${sonyHandleEnumFails} 次不可用（末次 io=${ar.io}）⇒ 本次连接停用，只保留事件路 + 缓冲区排空", "WARNING")
                            }
                        }
                    }
                    return
                }

                // Only consecutive failures count toward disabling.
                sonyHandleEnumFails = 0
                val handles = action.handles
                // 基线建立：首轮只记账不派发
                if (!sonyBaselineReady) {
                    synchronized(sonyKnownHandles) {
                        sonyKnownHandles.clear()
                        sonyKnownHandles.addAll(handles)
                    }
                    sonyBaselineReady = true
                    log("Sony L0 基线建立（懒试首轮，$reason）：${handles.size} 个对象已记账，本轮不派发，storageId=0x${action.resolvedStorageId.toUInt().toString(16)}", "SUCCESS")
                    return
                }

                // 差集 = 新句柄
                val fresh = ArrayList<Int>()
                synchronized(sonyKnownHandles) {
                    for (h in handles) {
                        val hi = h.toInt()
                        // add() is true only for unseen handles, so a handle repeated within one
                        // round is dispatched once. The set is updated here even if the batch is
                        // then rejected as too large.
                        if (sonyKnownHandles.add(hi)) fresh.add(hi)
                    }
                }
                if (fresh.isEmpty()) {
                    log("Sony L0 重枚举（$reason）：无新对象（共 ${handles.size} 个）")
                    return
                }
                // Over 30 new handles in one round is taken as the whole card being renumbered.
                // The set is reset to exactly this round's handles, which also drops handles that
                // have gone, and nothing is dispatched.
                if (fresh.size > 30) {
                    // 差集超过 30 视为整卡句柄重排：只重建基线，本轮不派发
                    synchronized(sonyKnownHandles) {
                        sonyKnownHandles.clear()
                        sonyKnownHandles.addAll(handles)
                    }
                    log("Sony L0 差集 ${fresh.size} 个 > 上限 30 ⇒ 判为整卡句柄重排，已重建基线（${handles.size} 个），本轮不派发", "WARNING")
                    return
                }
                log("Sony L0 重枚举（$reason）：新句柄 ${fresh.size} 个 → ${fresh.joinToString(",") { "0x${it.toUInt().toString(16)}" }}", "SUCCESS")
                fresh.forEach { dispatchHandle(it) }
            }
        } finally {
            // Returns inside run leave the whole function, and finally still clears the flag, so
            // no exit path leaves it stuck.
            sonyHandleEnumBusy = false
        }
    }

}
