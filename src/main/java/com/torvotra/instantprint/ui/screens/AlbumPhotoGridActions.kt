/*
 * Two small function objects that write into Compose MutableState. One turns on multi-select and
 * adds the photo's id to the selection; the other records which photo should be previewed.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto

/** 长按照片：进入多选并选中这张。 */
internal class PhotoClickAction(
    private val photo: AlbumPhoto,
    private val multiSelect: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        multiSelect.value = true
        // Adding to a Set makes a repeated call harmless, because the id is never stored twice.
        selectedIds.value = selectedIds.value + photo.id
    }
}

/** 点击预览：记下要全屏查看的照片。 */
internal class PreviewPhotoAction(
    private val previewPhoto: MutableState<AlbumPhoto?>,
) : (AlbumPhoto) -> Unit {
    override fun invoke(photo: AlbumPhoto) {
        previewPhoto.value = photo
    }
}
