/*
 * Narrow contract the core layer calls to reach the camera's objects. Handles are listed per
 * storage id, then per-handle reads fetch info, protection and rating.
 */
package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.core.PtpObjectInfo

/**
 * CoreObjectPort — Core 层对对象层客户端能力的窄契约。
 */
interface CoreObjectPort {

    suspend fun listStorageIds(): List<Int>

    suspend fun listObjectHandles(storageId: Int): List<Int>

    /** GetObjectInfo → filename / size / storageId 等轻量结构，不含图片字节 */
    suspend fun readLevel1(handle: Int): PtpObjectInfo?

    /** 保护状态 */
    suspend fun readProtection(handle: Int): Boolean

    /** 评分 */
    suspend fun readRating(handle: Int): Int
}
