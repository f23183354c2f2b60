/*
 * Computes a CRC64 for each batch item and records it in crc64Map under the item's filename, using
 * compressed bytes when the map holds them for that filename.
 */
package com.torvotra.instantprint.ui

import android.app.Application
import android.net.Uri
import com.torvotra.instantprint.data.remote.PhotoLiveApi

internal suspend fun fillCrc64s(
    uploadBatch: List<PhotoLiveItem>,
    application: Application,
    compressedBytesMap: Map<String, ByteArray>,
    crc64Map: MutableMap<String, String>,
) {
    uploadBatch.forEach { item ->
        val result = runCatching {
            PhotoLiveApi.crc64Of(
                context = application,
                uri = Uri.parse(item.uri),
                compressed = compressedBytesMap[item.filename],
            )
        }
        // A failed or null CRC leaves the item out of crc64Map rather than stopping the rest of
        // the batch.
        val crc = result.getOrNull()
        if (crc != null) {
            crc64Map[item.filename] = crc
        }
    }
}
