/*
 * Receives either a Level1 summary or a failure message for one handle.
 */
package com.torvotra.instantprint.data.camera.core.api

/**
 * Level1DataCallback — Level1 数据回调。
 */
interface Level1DataCallback {
    fun onLevel1Data(data: Level1Data)
    fun onLevel1Failed(handle: Int, error: String)
}
