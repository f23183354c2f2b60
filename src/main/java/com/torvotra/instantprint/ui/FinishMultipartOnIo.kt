package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.PresignUploadItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Marks the multipart upload completed and queues its receipt on the IO dispatcher,
 * without being interrupted by cancellation of the calling coroutine.
 */
internal suspend fun PhotoLiveUploadPipeline.finishMultipartOnIo(
    albumId: Int,
    item: PhotoLiveItem,
    effectiveCredential: Ref.ObjectRef<PresignUploadItem>,
    crc64Map: Map<String, String>,
    categorySnapshot: Int?,
    retouchMode: Boolean,
    uploadLevel: String,
    forceUploadSnapshot: Boolean
): Unit = withContext(Dispatchers.IO + NonCancellable) {
    // NonCancellable keeps a cancelled caller from stopping between marking the state completed
    // and queuing the receipt; exceptions from either step still reach the caller, unlike the
    // Safely helpers.
    confirmMultipartCompleted(
        albumId = albumId,
        item = item,
        crc64Map = crc64Map,
        categorySnapshot = categorySnapshot,
        retouchMode = retouchMode,
        uploadLevel = uploadLevel,
        forceUploadSnapshot = forceUploadSnapshot,
        effectiveCredential = effectiveCredential
    )
}
