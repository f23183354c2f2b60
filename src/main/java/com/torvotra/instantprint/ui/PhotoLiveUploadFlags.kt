/*
 * Pairs the enabled setting with whether any item that is not a pending original is still pending,
 * queued or uploading; an empty list gives false.
 */
package com.torvotra.instantprint.ui

fun uploadFlags(enabled: Boolean, items: List<PhotoLiveItem>): Pair<Boolean, Boolean> {
    return enabled to items.any { item ->
        !item.pendingOriginal && (
            item.status == PhotoLiveUploadStatus.PENDING ||
                item.status == PhotoLiveUploadStatus.QUEUED ||
                item.status == PhotoLiveUploadStatus.UPLOADING
            )
    }
}
