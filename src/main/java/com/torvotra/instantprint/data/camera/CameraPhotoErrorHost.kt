/*
 * Holds an optional callback that receives photo-layer error messages as strings.
 */
package com.torvotra.instantprint.data.camera

/**
 * 照片层错误上报宿主，与 [CameraPhotoCallbackHost] 分开。
 */
interface CameraPhotoErrorHost {
    var onPhotoError: ((String) -> Unit)?
}
