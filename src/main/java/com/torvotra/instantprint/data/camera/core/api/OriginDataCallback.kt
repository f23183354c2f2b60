/*
 * Receives an object's original bytes, or a failure whose message may be null.
 */
package com.torvotra.instantprint.data.camera.core.api

/**
 * OriginDataCallback — 原图数据回调。
 */
interface OriginDataCallback {
    fun onOriginData(handle: Int, bytes: ByteArray)
    fun onOriginFailed(handle: Int, error: String?)
}
