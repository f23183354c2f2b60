/*
 * Collects camera photos and adds each one to the view model as a pending preview. A photo is
 * added only when an album is selected, its pool key equals that album's key, and it has a
 * thumbnail path.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.cache.PhotoPool
import com.torvotra.instantprint.data.model.CameraPhoto
import com.torvotra.instantprint.ui.PhotoLiveViewModel
import kotlinx.coroutines.flow.FlowCollector

private class NewPhotoPreviewCollector(private val viewModel: PhotoLiveViewModel) : FlowCollector<CameraPhoto> {
    override suspend fun emit(value: CameraPhoto) {
        val albumId = viewModel.selectedAlbumId.value ?: return
        if (value.poolKey != PhotoPool.albumKey(albumId)) return
        val thumbnailPath = value.thumbnailPath ?: return
        viewModel.addPendingPreview(
            l1Path = thumbnailPath,
            filename = value.name,
            dateTaken = value.dateTaken
        )
    }
}
