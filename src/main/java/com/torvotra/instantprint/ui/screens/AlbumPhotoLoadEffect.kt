/*
 * Suspend entry point that takes the album first and hands it, with the token and the caller's
 * loading, error, photo and mark states, to loadPhotos.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumItem
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.AlbumPrintMarkData

/**
 * The album moves from first parameter to last; loadPhotos' result is returned as this function's
 * result.
 */
internal suspend fun albumPhotoLoadEffect(
    album: AlbumItem,
    token: String,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>,
    photos: MutableState<List<AlbumPhoto>>,
    marks: MutableState<Map<Long, AlbumPrintMarkData>>
) = loadPhotos(token, loading, errorText, photos, marks, album)
