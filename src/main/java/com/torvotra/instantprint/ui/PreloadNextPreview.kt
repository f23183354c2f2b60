/*
 * Prefetches uncached previews into the preview cache and updates the cache counters when any were
 * added. prefetchPreviews loads each index through preloadNextPreview, and a shared IntRef counts
 * the successes. prefetchPreviewsAfterSync first fills the current page, then delegates to
 * prefetchPreviews.
 */
package com.torvotra.instantprint.ui

import kotlin.jvm.internal.Ref
import com.torvotra.instantprint.data.model.LogType
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

private suspend fun kotlinx.coroutines.CoroutineScope.preloadNextPreview(
    model: MainViewModel,
    targetIndex: Int,
    actualLoadedCount: Ref.IntRef,
) {
    // Cancellation checks before and after the network call keep a cancelled scope from writing to
    // the cache.
    ensureActive()
    if (!isActive) return

    if (model.previewCacheManager.contains(targetIndex)) return

    val result = model.printRepository.getPrintPreview(targetIndex, force = false)
    ensureActive()
    if (!isActive) return

    // Failed fetches are neither cached nor counted.
    result.onSuccess { preview ->
        model.previewCacheManager.put(targetIndex, preview)
        actualLoadedCount.element++
    }
}

/** 预取尚未缓存的预览（从最前面的空缺起，最多 [MainViewModel.PRELOAD_AHEAD] 张）。 */
internal suspend fun MainViewModel.prefetchPreviews(): Int = coroutineScope {
    val loaded = Ref.IntRef()
    for (index in previewCacheManager.getNextPreloadIndices(_totalPhotos.value, PRELOAD_AHEAD)) {
        preloadNextPreview(this@prefetchPreviews, index, loaded)
    }
    // The cache count and cache version change only when at least one preview was loaded.
    if (loaded.element > 0) {
        refreshCacheCount()
        bumpCacheVersion()
    }
    loaded.element
}

/** 版本同步后的预取：先补当前页的预览，再照常往后预取。 */
internal suspend fun MainViewModel.prefetchPreviewsAfterSync() {
    val current = _currentIndex.value
    if (current in 0 until _totalPhotos.value && !previewCacheManager.contains(current)) {
        loadPreview(current, false, false)
    }
    val loaded = prefetchPreviews()
    if (loaded > 0) addLog("[性能] 同步后预取 $loaded 张预览", LogType.INFO)
}
