/*
 * Copies each batch item's CRC64 onto the host's item, then returns the first batch item that
 * matches a cloud CRC or a finished local item.
 */
package com.torvotra.instantprint.ui

internal fun findLocalDuplicate(
    uploadBatch: List<PhotoLiveItem>,
    crc64Map: Map<String, String>,
    pipeline: PhotoLiveUploadPipeline,
): PhotoLiveItem? {
    uploadBatch.forEach { item ->
        val crc = crc64Map[item.filename]
        if (crc != null) {
            pipeline.host.updateItem(item.id) { it.copy(crc64 = crc) }
        }
    }
    // A cloud CRC hit yields the batch item itself; otherwise the finished item it duplicates.
    return uploadBatch.firstNotNullOfOrNull { item ->
        if (item.duplicateOverride) return@firstNotNullOfOrNull null
        val itemCrc = crc64Map[item.filename]
        // Items awaiting retouch are checked against the "original" cloud CRC set and only against
        // existing items with the same awaitingRetouch flag.
        val track = if (item.awaitingRetouch) "original" else "normal"
        if (!itemCrc.isNullOrBlank() && pipeline.host.cloudCrcs(track)?.contains(itemCrc) == true) {
            item
        } else {
            // Only SUCCESS or SKIPPED items count; without a CRC match, equal filename and size
            // still counts as a duplicate.
            pipeline.host.items().firstOrNull { existing ->
                existing.id != item.id &&
                    (existing.status == PhotoLiveUploadStatus.SUCCESS || existing.status == PhotoLiveUploadStatus.SKIPPED) &&
                    existing.awaitingRetouch == item.awaitingRetouch &&
                    (!itemCrc.isNullOrBlank() && existing.crc64 == itemCrc || existing.filename == item.filename && existing.size == item.size)
            }
        }
    }
}
