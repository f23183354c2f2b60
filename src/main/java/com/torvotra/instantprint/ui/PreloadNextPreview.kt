package com.torvotra.instantprint.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

/**
 * Only previews fetched and cached by this call are counted; indices already cached add nothing to
 * actualLoadedCount.
 */
private suspend fun kotlinx.coroutines.CoroutineScope.preloadNextPreview(
    model: MainViewModel,
    targetIndex: Int,
    actualLoadedCount: Ref.IntRef,
) {
    ensureActive()
    if (!isActive) return

    if (model.previewCacheManager.contains(targetIndex)) return

    val result = model.printRepository.getPrintPreview(targetIndex, force = false)
    // Cancellation is checked again after the fetch, so a cancelled job never writes to the cache.
    ensureActive()
    if (!isActive) return

    result.onSuccess { preview ->
        model.previewCacheManager.put(targetIndex, preview)
        actualLoadedCount.element++
    }
}
