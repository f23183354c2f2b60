/*
 * Forwards handle enumeration and layered per-object reads straight to the wrapped CoreApiV5,
 * adding no caching, retries or checks. Snapshots, nullable Level1 results and request results
 * pass through exactly as CoreApiV5 returns them.
 */
package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.core.request.CameraRequestResult
import com.torvotra.instantprint.data.camera.core.request.RequestPriority

/**
 * CoreApiV3 — 对 CoreApiV5 能力的包装。
 *
 * 1. initialLoadAll → 全量句柄枚举
 * 2. getObjectLevel1/2/3 → 单对象分层读取
 */
class CoreApiV3(private val v5: CoreApiV5) {

    /**
     * initialLoadAll: 枚举全部 ObjectHandle 并返回快照。
     */
    suspend fun initialLoadAll(): ObjectListSnapshot = v5.initialLoadAll()

    /**
     * 读取单个对象的 Level1 数据。
     */
    suspend fun getObjectLevel1(handle: Int): Level1Data? = v5.getObjectLevel1(handle)

    /**
     * Priority defaults to USER_INTERACTIVE, and callers may pass another RequestPriority to the
     * scheduler through CoreApiV5.
     */
    suspend fun getObjectLevel2(
        handle: Int,
        priority: RequestPriority = RequestPriority.USER_INTERACTIVE,
    ): CameraRequestResult = v5.getObjectLevel2(handle, priority)

    suspend fun getObjectLevel3(
        handle: Int,
        priority: RequestPriority = RequestPriority.USER_INTERACTIVE,
    ): CameraRequestResult = v5.getObjectLevel3(handle, priority)
}
