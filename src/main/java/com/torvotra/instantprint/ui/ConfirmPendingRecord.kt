/*
 * Builds a confirm request from one locally stored pending-upload record and posts it for the
 * album. It returns the raw Retrofit response, so the caller decides whether to drop or keep the
 * record.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.ConfirmData
import com.torvotra.instantprint.data.remote.ConfirmRequest
import com.torvotra.instantprint.data.remote.ConfirmUpload
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.WebAuthResponse

import retrofit2.Response

/**
 * 用单条 PendingRecord 构造 confirm 请求并 POST 到服务端。
 * 不影响任何 ViewModel state，仅返回 [retrofit2.Response]，由调用方决定后续处理。
 */
internal suspend fun confirmPendingRecord(
    token: String,
    albumId: Int,
    r: PhotoPendingConfirmStore.Record
): Response<WebAuthResponse<ConfirmData>> {
    // Each call confirms exactly one upload. The record's file fields go into a single-element
    // uploads list, while compressLevel, categoryId, retouchStatus and forceUpload go on the
    // request itself. Network exceptions are not caught here and reach the caller.
    return PhotoLiveApi.api.confirm(
        "Bearer $token", albumId,
        ConfirmRequest(
            compressLevel = r.compressLevel,
            uploads = listOf(
                ConfirmUpload(
                    objectKey = r.objectKey,
                    filename = r.filename,
                    originalName = r.originalName,
                    publicUrl = r.publicUrl,
                    contentType = r.contentType,
                    width = r.width, height = r.height,
                    takenAt = r.takenAt,
                    crc64 = r.crc64
                )
            ),
            categoryId = r.categoryId,
            retouchStatus = r.retouchStatus,
            forceUpload = r.forceUpload
        )
    )
}
