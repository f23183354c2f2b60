/*
 * Finishes a multipart upload by marking the item completed in the durable store, then queuing one
 * receipt built from the CRC map, category, mode flags and current credential.
 */
package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.local.PhotoPendingConfirmStore
import com.torvotra.instantprint.data.remote.PresignUploadItem
import kotlin.jvm.internal.Ref

internal suspend fun PhotoLiveUploadPipeline.confirmMultipartCompleted(
    albumId: Int,
    item: PhotoLiveItem,
    crc64Map: Map<String, String>,
    categorySnapshot: Int?,
    retouchMode: Boolean,
    uploadLevel: String,
    forceUploadSnapshot: Boolean,
    effectiveCredential: Ref.ObjectRef<PresignUploadItem>
) {
    // If building or queuing the receipt throws afterwards, this completed mark stays written.
    durableStore.markMultipartCompleted(albumId, item.id)
    // The credential is read from the shared Ref at this moment, so the receipt gets whatever the
    // caller last stored there.
    PhotoPendingConfirmStore.add(
        app,
        listOf(
            processBatchReceipt(
                albumId = albumId,
                pipeline = this,
                crc = crc64Map,
                categorySnapshot = categorySnapshot,
                retouchMode = retouchMode,
                uploadLevel = uploadLevel,
                forceUploadMode = forceUploadSnapshot,
                item = item,
                credential = effectiveCredential.element
            )
        )
    )
}
