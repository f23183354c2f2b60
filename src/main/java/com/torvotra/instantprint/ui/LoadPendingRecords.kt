package com.torvotra.instantprint.ui

import android.app.Application

import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore

/**
 * 读取指定相册的待确认记录列表。
 */
internal suspend fun loadPendingRecords(
    app: Application,
    albumId: Int
): List<PhotoPendingConfirmStore.Record> = PhotoPendingConfirmStore.records(app, albumId)
