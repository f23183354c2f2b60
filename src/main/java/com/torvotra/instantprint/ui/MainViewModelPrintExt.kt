package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.cache.CacheManager
import com.torvotra.instantprint.data.model.LogType

private suspend fun refreshFaceCountMapBody(model: MainViewModel) {
    // A null result keeps the previous map instead of clearing it.
    model.printRepository.getFileListWithFaceCount()?.let { map ->
        model._faceCountMap.value = map
    }
}

private suspend fun reprintBody(model: MainViewModel, filename: String, count: Int) {
    val result = model.printRepository.printByFilename(filename, count)
    result.onSuccess {
        model.addLog("补打成功: $filename x ${count}张", LogType.SUCCESS)
        model._toastMessage.value = "已发送补打 $filename ✕ ${count}张"

        // Build the animation thumbnail before the caches below are cleared, because the cached
        // bitmap is recycled there and can no longer be drawn.
        val bitmap = model.reprintBitmapCache[filename]
        val thumbPath = if (bitmap != null) {
            savePrintAnimationThumbFromBitmap(model, bitmap, filename)
        } else null
        val preview = model.reprintPreviewCache[filename]
        // Falls back to the cached preview image when there is no bitmap or saving it failed; the
        // preview may be missing too.
        val finalThumbPath = thumbPath ?: savePrintAnimationThumb(model, preview?.image, filename)
        model.emitPrintAnimation(filename, count, finalThumbPath)

        val file = model._operatedFiles.value.find { it.fileName == filename }
        // A file not in the operated list counts as printed zero times.
        model.noteLocalReprint(filename, count, file?.printedCount ?: 0)

        CacheManager.imageCache.clearFilename(filename)
        model.reprintPreviewCache.remove(filename)
        model.reprintBitmapCache.remove(filename)?.let { bmp ->
            if (!bmp.isRecycled) { try { bmp.recycle() } catch (_: Exception) {} }
        }

        model._refreshTrigger.value++
        loadOperatedFiles(model)
    }
    result.onFailure { error ->
        model.addLog("补打失败: ${error.message}", LogType.ERROR)
        model._toastMessage.value = "补打失败: ${friendlyNetworkError(error)}"
        model._errorMessage.value = friendlyNetworkError(error)
        // The file is gone on the server: drop only this file's cached data
        if (error.message?.contains("Not Found") == true || error.message?.contains("404") == true) {
            model.addLog("补打文件不存在，缓存可能过期，仅刷新该文件缓存", LogType.WARNING)
            model.reprintPreviewCache.remove(filename)
            model.reprintBitmapCache.remove(filename)?.let { bmp ->
                if (!bmp.isRecycled) { try { bmp.recycle() } catch (_: Exception) {} }
            }
            CacheManager.imageCache.clearFilename(filename)
            // Publish copies so observers see the entry removed while the flows never share the
            // mutable caches.
            model._reprintPreviewFlow.value = LinkedHashMap(model.reprintPreviewCache)
            model._reprintBitmapFlow.value = LinkedHashMap(model.reprintBitmapCache)
            model._refreshTrigger.value++
            loadOperatedFiles(model)
        }
    }
}
