/*
 * Adapts WotuCameraManager to CoreObjectPort, each call first taking manager.sync and returning a
 * fallback when it is null. Storage and handle listing go through manager helpers, while
 * per-object reads build a core action, run it against manager.actionCtx(exec), then read that
 * action's last-value field. Protection and rating reads return false or -1 when the action
 * reports failure.
 */
package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.JpegOnlyPolicy
import com.torvotra.instantprint.data.camera.core.CheckProtectionStatusAction
import com.torvotra.instantprint.data.camera.core.CheckRatingStarsAction
import com.torvotra.instantprint.data.camera.core.PtpObjectInfo
import com.torvotra.instantprint.data.camera.core.PtpObjectProp
import com.torvotra.instantprint.data.camera.core.RetrieveObjectInfoAction
import com.torvotra.instantprint.data.camera.core.api.CoreObjectPort

// ═══════════════════════════════════════════════════════════════════
//  WotuCorePort — WotuCameraManager 的 CoreObjectPort 实现。
//
//  通过 manager.sync 执行存储/句柄枚举以及对象信息、保护状态、评分读取；
//  sync 为空（未连接）时返回空列表 / null / false / -1。
// ═══════════════════════════════════════════════════════════════════
internal class WotuCorePort(
    private val manager: WotuCameraManager
) : CoreObjectPort {

    override suspend fun listStorageIds(): List<Int> {
        val exec = manager.sync ?: return emptyList()
        return manager.getStorageIds(exec)
    }

    override suspend fun listObjectHandles(storageId: Int): List<Int> {
        val exec = manager.sync ?: return emptyList()
        return manager.getObjectHandles(exec, storageId)
    }

    override suspend fun readLevel1(handle: Int): PtpObjectInfo? {
        val exec = manager.sync ?: return null
        val action = RetrieveObjectInfoAction(handle)
        // The execute result is ignored here; whatever lastInfo holds afterwards is returned.
        action.execute(manager.actionCtx(exec))
        return action.lastInfo
    }

    override suspend fun readProtection(handle: Int): Boolean {
        val exec = manager.sync ?: return false
        // The second argument is true only when the current brand is Sony.
        val action = CheckProtectionStatusAction(handle, manager.currentBrand == CameraBrand.SONY)
        val r = action.execute(manager.actionCtx(exec))
        return if (r.success) action.lastProtection else false
    }

    /**
     * 读取单张照片评分，未连接、不支持或读取失败时返回 -1。
     * Nikon 会先查询格式 0x3801 支持的对象属性，不含评分属性时直接返回 -1。
     */
    override suspend fun readRating(handle: Int): Int {
        val exec = manager.sync ?: return -1
        // Nikon：格式 0x3801 的支持属性预检查；
        //   - supportedObjectProps 返回 null → 宽松模式，尝试读取
        //   - 返回非 null 但不含评分属性(0xDC8A) → 明确不支持，返回 -1
        //   - 返回非 null 且含评分属性 → 继续
        if (manager.currentBrand == CameraBrand.NIKON) {
            val supported = manager.nikonPropsCache.supportedObjectProps(JpegOnlyPolicy.FORMAT_JPEG)
            if (supported != null && 0xDC8A !in supported) return -1
        }
        val action = CheckRatingStarsAction(handle)
        val r = action.execute(manager.actionCtx(exec))
        // A failed read gives -1, which WotuStarredFilter's minimum of at least 1 always rejects.
        if (!r.success) return -1
        // The raw value goes through normalizeRating with the current brand, so the returned scale
        // depends on that helper.
        return PtpObjectProp.normalizeRating(manager.currentBrand, action.lastRating)
    }
}
