package com.torvotra.instantprint.data.camera.core

/** Sony 私有对象句柄常量。 */
object SonyHandles {
    /**
     * Kept as signed Int, so compare them against handles read as Int.
     */
    const val LIVEVIEW      = -16382  // 实时预览帧句柄
    const val LATEST_OBJECT = -16383  // 最新拍摄资源句柄
}
