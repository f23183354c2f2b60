/*
 * Declares the suspend operations a camera backend offers for browsing storages and Int photo
 * handles, reading thumbnails and metadata, and importing photos. Handles come from browseHandles
 * or allJpegHandles and are passed to the per-handle calls.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.cache.LocalCacheManager
import com.torvotra.instantprint.data.model.CameraPhoto

/** 相机浏览能力。 */
interface CameraBrowseCapability {
    suspend fun allJpegHandles(slot: Int? = null): List<Int>
    suspend fun countUnread(slot: Int? = null): Int
    suspend fun browseStorages(): List<Pair<Int, String>>
    suspend fun browseHandles(storageId: Int): List<Int>
    suspend fun browseThumbnail(handle: Int): ByteArray?
    suspend fun browseInfo(handle: Int): Pair<String, Long>?
    suspend fun browseTakenAtMillis(handle: Int): Long? = null
    suspend fun browseImport(handle: Int): Result<CameraPhoto>
    suspend fun importBatch(handles: List<Int>, onProgress: (Int, Int) -> Unit = { _, _ -> }): Pair<Int, Int>
    suspend fun filterStarred(handles: List<Int>, minRating: Int = 1): Result<List<Int>>
    fun beginBrowse()
    fun endBrowse()
    fun browseImportedHandles(): Set<Int> = emptySet()

    /**
     * 把选中的句柄导入相册 [albumId]。默认逐张走 [browseImport]（不分选片池），已导入过的计为跳过；
     * 按相册分池的后端（MTP）另有带 pool 的重载。
     */
    suspend fun importSelected(handles: List<Int>, albumId: Int, onMessage: (String) -> Unit = {}): BrowseImportResult =
        LocalCacheManager.browseImport(handles, this, onMessage)
}
