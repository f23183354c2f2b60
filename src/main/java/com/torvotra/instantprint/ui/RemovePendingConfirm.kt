/*
 * Deletes one pending-confirm record from the album's local store, matching it by its objectKey
 * alone.
 */
package com.torvotra.instantprint.ui

import android.app.Application

import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore

/**
 * 从 [PhotoPendingConfirmStore] 中删除一条待确认记录。
 */
internal suspend fun removePendingConfirm(
    app: Application,
    albumId: Int,
    r: PhotoPendingConfirmStore.Record
) {
    PhotoPendingConfirmStore.remove(app, albumId, setOf(r.objectKey))
}
