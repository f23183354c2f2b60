/*
 * Requests printed marks for the ids of the photos currently in state, passing the token and mark
 * state to fetchPrintedMarks.
 */
package com.torvotra.instantprint.ui.screens

import androidx.compose.runtime.MutableState
import com.torvotra.instantprint.data.remote.AlbumPhoto
import com.torvotra.instantprint.data.remote.AlbumPrintMarkData

/**
 * Ids are read once from photos.value at call time; photos added later need another call, and an
 * empty list is still passed on.
 */
internal suspend fun fetchPrintedMarksEffect(
    token: String,
    photos: MutableState<List<AlbumPhoto>>,
    marks: MutableState<Map<Long, AlbumPrintMarkData>>
) = fetchPrintedMarks(token, marks, photos.value.map { it.id }, false)
