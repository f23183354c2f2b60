/*
 * Receives an object's thumbnail bytes, or a failure whose message may be null.
 */
package com.torvotra.instantprint.data.camera.core.api

/**
 * ThumbnailDataCallback — 缩略图数据回调。
 */
interface ThumbnailDataCallback {
    fun onThumbnailData(handle: Int, bytes: ByteArray)
    fun onThumbnailFailed(handle: Int, error: String?)
}
