/*
 * Flattens PtpObjectInfo plus protection and rating into one immutable summary per object handle.
 */
package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.core.PtpObjectInfo

/**
 * Level1Data — 单对象的 Level1 数据摘要。
 */
class Level1Data(
    val handle: Int,
    val name: String,
    val size: Long,
    val format: Int,
    val storageId: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val protection: Boolean,
    val rating: Int,
) {
    companion object {
        /**
         * Copies name, size, format, storage id and dimensions from info. If the caller omits
         * them, protection is false and rating is -1.
         */
        fun from(
            handle: Int,
            info: PtpObjectInfo,
            protection: Boolean = false,
            rating: Int = -1,
        ) =
            Level1Data(
                handle = handle,
                name = info.filename,
                size = info.size,
                format = info.format,
                storageId = info.storageId,
                imageWidth = info.imageWidth,
                imageHeight = info.imageHeight,
                protection = protection,
                rating = rating,
            )
    }

    /**
     * Prints handle, format and storage id in hex (handle 255 shows as 0xff) and leaves out
     * dimensions, protection and rating.
     */
    override fun toString() =
        "Level1Data(handle=0x${handle.toString(16)}, name=$name, size=$size, " +
            "format=0x${format.toString(16)}, storage=0x${storageId.toString(16)})"
}
