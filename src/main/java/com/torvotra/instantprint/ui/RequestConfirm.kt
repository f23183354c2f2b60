/*
 * Sends the album's confirm request with a bearer token and hands back the raw Retrofit response
 * so the caller can check its status and body.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.ConfirmData
import com.torvotra.instantprint.data.remote.ConfirmRequest
import com.torvotra.instantprint.data.remote.ConfirmUpload
import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.WebAuthResponse
import retrofit2.Response

/**
 * retouchMode becomes retouchStatus "original" or null, and uploadLevel is sent as compressLevel.
 */
internal suspend fun requestConfirm(
    token: String,
    albumId: Int,
    uploadLevel: String,
    confirmUploads: List<ConfirmUpload>,
    categorySnapshot: Int?,
    retouchMode: Boolean,
    forceUploadSnapshot: Boolean,
): Response<WebAuthResponse<ConfirmData>> =
    PhotoLiveApi.api.confirm(
        auth = "Bearer $token",
        albumId = albumId,
        request = ConfirmRequest(
            compressLevel = uploadLevel,
            uploads = confirmUploads,
            categoryId = categorySnapshot,
            retouchStatus = if (retouchMode) "original" else null,
            forceUpload = forceUploadSnapshot,
        ),
    )
