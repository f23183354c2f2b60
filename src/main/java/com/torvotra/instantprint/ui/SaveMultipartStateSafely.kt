/*
 * Saves a new multipart record for an item from its presigned credential, with no completed parts
 * and the completed flag false, and wraps any exception in a failed Result.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.local.PhotoLiveDurableStore
import com.torvotra.instantprint.data.remote.PresignUploadItem

internal suspend fun PhotoLiveUploadPipeline.saveMultipartStateSafely(
    albumId: Int,
    item: PhotoLiveItem,
    credential: PresignUploadItem
): Result<Unit> = runCatching {
    // The uploadId falls back to an empty string when the credential has none, and updatedAt takes
    // the current wall-clock time in milliseconds.
    durableStore.saveMultipartState(
        PhotoLiveDurableStore.MultipartState(
            albumId = albumId,
            fileKey = item.id,
            objectKey = credential.objectKey,
            filename = credential.filename,
            publicUrl = credential.publicUrl,
            contentType = credential.contentType,
            uploadId = credential.uploadId.orEmpty(),
            partSize = credential.partSize,
            partCount = credential.partCount,
            partUrls = credential.partUrls,
            completedParts = emptyMap(),
            sourceFilename = item.filename,
            sourceSize = item.size,
            completed = false,
            updatedAt = System.currentTimeMillis()
        )
    )
    Unit
}
