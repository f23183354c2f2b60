/*
 * Calls loadPhotos for one album from a suspend context, writing into the same loading, error,
 * photo and mark state holders the caller observes.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.AlbumPrintMarkData

internal suspend fun albumPhotoRetryEffect(
    album: AlbumItem,
    token: String,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    photos: MutableState<List<AlbumPhoto>>,
    marks: MutableState<Map<Long, AlbumPrintMarkData>>
) {
    // Same call albumPhotoLoadEffect makes, but the block body discards loadPhotos' result, so
    // this returns Unit.
    loadPhotos(token, loading, errorText, photos, marks, album)
}
