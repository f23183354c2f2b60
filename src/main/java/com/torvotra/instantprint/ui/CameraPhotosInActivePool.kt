package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.model.CameraPhoto

/** 过滤出 poolKey 等于 [poolKey] 的照片。 */
internal suspend fun cameraPhotosInActivePool(photos: List<CameraPhoto>, poolKey: String): List<CameraPhoto> =
    photos.filter { it.poolKey == poolKey }
