/*
 * Skips an index already in the preview cache; otherwise fetches it without forcing and stores the
 * result.
 */
package com.torvotra.instantprint.ui

// 加载指定索引的预览，成功时更新服务器版本号
internal suspend fun preloadInitialStep2(model: MainViewModel, targetIndex: Int) {
    if (model.previewCacheManager.contains(targetIndex)) return
    
    val previewResult = model.printRepository.getPrintPreview(targetIndex, force = false)
    previewResult.onSuccess { preview ->
        model.previewCacheManager.put(targetIndex, preview)
        // Zero or older versions leave serverVersion unchanged, so it only grows.
        if (preview.version > 0 && preview.version > model.serverVersion) {
            model.serverVersion = preview.version
        }
    }
    previewResult.onFailure {
        // 预览加载失败，移除缓存
        model.previewCacheManager.remove(targetIndex)
    }
}
