/*
 * Polls the album's managed photos for changes every 15 seconds, without end, until the calling
 * coroutine is cancelled.
 */
package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.ui.PhotoLiveViewModel
import kotlinx.coroutines.delay

private suspend fun albumPhotosRefreshLoop(photos: PhotoLiveViewModel, albumId: Int) {
    while (true) {
        photos.refreshManagePhotosIfChanged(albumId)
        delay(15_000)
    }
}
