/*
 * Manually refreshes: reloads the photo count, syncs the server file list into the preview cache,
 * and starts initial preloading. refresh blocks overlapping runs through _isRefreshing, which the
 * finally block clears even on failure.
 */
package com.torvotra.instantprint.ui

import androidx.lifecycle.viewModelScope
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.launch

private suspend fun refreshAll(model: MainViewModel) {
    val success = model.loadTotalPhotosSync()
    // A failed count or zero photos skips syncing and preloading.
    if (!success || model._totalPhotos.value <= 0) {
        model.refreshCacheCount()
        return
    }
    val fileNames = model.printRepository.getFilelist()
    model.updateServerFileNames(fileNames)

    if (!fileNames.isNullOrEmpty()) {
        val keptCount = model.previewCacheManager.rebuildIndices(fileNames).size
        val newCount = model._totalPhotos.value - keptCount
        model.addLog("[手动刷新] 版本变化，增量同步: 保留${keptCount}张, 新增${newCount}张待加载", LogType.INFO)
    }

    // This is launched separately, so the refresh flag clears before preloading finishes.
    model.viewModelScope.launch {
        model.preloadInitial()
    }

    model.refreshCacheCount()
}

/** 手动刷新（连接页「刷新」）：重读电脑端照片并增量同步预览缓存。 */
fun MainViewModel.refresh() {
    if (_isRefreshing.value) return
    _isRefreshing.value = true
    viewModelScope.launch {
        try {
            refreshAll(this@refresh)
        } finally {
            _isRefreshing.value = false
        }
    }
}
