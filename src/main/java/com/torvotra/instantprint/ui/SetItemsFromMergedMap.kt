/*
 * Publishes the merged per-album item map. If an album is selected, it also refreshes that album's
 * visible list, which is empty when the map has no entry for it.
 */
package com.torvotra.instantprint.ui

/** [PhotoLiveViewModel.loadItemsFromFile] 中写回合并结果的部分。 */
internal suspend fun setItemsFromMergedMap(
    model: PhotoLiveViewModel,
    mergedMap: Map<Int, List<PhotoLiveItem>>
) {
    model._itemsByAlbum.value = mergedMap
    model._selectedAlbumId.value?.let { aid ->
        model._items.value = mergedMap[aid].orEmpty()
    }
}
