/*
 * Asks the server for presigned upload targets for a list of album files, returning the raw
 * Retrofit response to the caller.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.PhotoLiveApi
import com.torvotra.instantprint.data.remote.PresignData
import com.torvotra.instantprint.data.remote.PresignFile
import com.torvotra.instantprint.data.remote.PresignRequest
import com.torvotra.instantprint.data.remote.WebAuthResponse
import retrofit2.Response

/**
 * Unlike requestConfirm, retouchStatus arrives already resolved and is passed through unchanged.
 */
internal suspend fun requestPresign(
    token: String,
    albumId: Int,
    files: List<PresignFile>,
    retouchStatus: String?,
    uploadLevel: String,
    forceUploadSnapshot: Boolean,
): Response<WebAuthResponse<PresignData>> =
    PhotoLiveApi.api.presign(
        auth = "Bearer $token",
        albumId = albumId,
        request = PresignRequest(
            files = files,
            retouchStatus = retouchStatus,
            compressLevel = uploadLevel,
            forceUpload = forceUploadSnapshot,
        ),
    )
