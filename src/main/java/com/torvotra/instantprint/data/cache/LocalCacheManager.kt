/*
 * Imports camera handles one at a time through the given CameraBrowseCapability and tallies the
 * outcomes into a BrowseImportResult. The set of already imported handles is read once, before the
 * loop. A failed handle only raises the failed count, and the loop goes on to the next handle.
 */
package com.torvotra.instantprint.data.cache

import com.torvotra.instantprint.data.camera.BrowseImportResult
import com.torvotra.instantprint.data.camera.CameraBrowseCapability

/** 未指定相册时的浏览导入：逐张经相机的 browseImport 导入本地缓存。 */
object LocalCacheManager {

    /** 已导入过的句柄计为跳过（也计入 imported），其余逐张导入，单张失败不中断。 */
    suspend fun browseImport(
        handles: List<Int>,
        api: CameraBrowseCapability,
        onMessage: (String) -> Unit = {},
    ): BrowseImportResult {
        val already = api.browseImportedHandles()
        var imported = 0
        var skipped = 0
        var failed = 0
        handles.forEachIndexed { i, handle ->
            if (handle in already) {
                imported++
                skipped++
            } else if (api.browseImport(handle).isSuccess) {
                imported++
            } else {
                failed++
            }
            // Progress is 1-based and is sent whatever the outcome: with 5 handles, the third one
            // reports 导入中 3/5.
            onMessage("导入中 ${i + 1}/${handles.size}")
        }
        return BrowseImportResult(imported, skipped, failed)
    }
}
