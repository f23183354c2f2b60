/*
 * Same flow as the step 2 loader: it returns early for a cached index, otherwise fetches without
 * forcing and caches the result.
 */
package com.torvotra.instantprint.ui

// 加载指定索引的预览，成功时更新服务器版本号
internal suspend fun preloadInitialStep3(model: MainViewModel, targetIndex: Int) {
    if (model.previewCacheManager.contains(targetIndex)) return
    
    val previewResult = model.printRepository.getPrintPreview(targetIndex, force = false)
    previewResult.onSuccess { preview ->
        model.previewCacheManager.put(targetIndex, preview)
        // serverVersion only moves up; a version of zero, or one not above the current value, is
        // ignored.
        if (preview.version > 0 && preview.version > model.serverVersion) {
            model.serverVersion = preview.version
        }
    }
    previewResult.onFailure {
        // 预览加载失败，移除缓存
        model.previewCacheManager.remove(targetIndex)
    }
}
