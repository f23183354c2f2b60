/*
 * Decides whether a photo is recompressed before upload, returning the compressed image or null to
 * signal that the original should be used.
 */
package com.torvotra.instantprint.ui

import android.content.Context
import android.net.Uri
import com.torvotra.instantprint.data.remote.ImageCompressor

internal fun compressForUpload(
    isFixedLevel: Boolean,
    context: Context,
    item: PhotoLiveItem,
    maxEdge: Int,
    targetBytes: Long,
    limitBytes: Long,
): ImageCompressor.CompressedImage? =
    try {
        // A fixed level always recompresses to maxEdge and targetBytes; otherwise only oversized
        // files shrink, e.g. a 12 MB photo with a 10 MB limit is auto-compressed while a 5 MB one
        // returns null.
        when {
            isFixedLevel ->
                ImageCompressor.compress(
                    context = context,
                    uri = Uri.parse(item.uri),
                    maxEdge = maxEdge,
                    targetBytes = targetBytes,
                )
            item.size > limitBytes ->
                ImageCompressor.autoCompress(
                    context = context,
                    uri = Uri.parse(item.uri),
                    hardBytes = limitBytes,
                )
            else -> null
        }
    } catch (e: Exception) {
        // A compression failure also yields null, so it looks the same as needing no compression.
        null
    }
