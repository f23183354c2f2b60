/*
 * Forwards each layered object read to the wrapped CoreApiV5 with no added logic, so its results,
 * nulls and failures come back unchanged.
 */
package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.core.request.CameraRequestResult
import com.torvotra.instantprint.data.camera.core.request.RequestPriority

/**
 * CoreApiV2 — 对 CoreApiV5 读取能力的薄包装。
 */
class CoreApiV2(private val v5: CoreApiV5) {

    suspend fun getObjectLevel1(handle: Int): Level1Data? = v5.getObjectLevel1(handle)

    /**
     * Priority defaults to USER_INTERACTIVE; the Level3 read below uses the same default.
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
