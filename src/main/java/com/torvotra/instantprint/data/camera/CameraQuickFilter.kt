/*
 * Quick filters for photos taken today, each with a display label; protected and rated filters
 * need camera support.
 */
package com.torvotra.instantprint.data.camera

/** 一键筛选今日拍摄的照片。 */
enum class CameraQuickFilter(val label: String) {
    TODAY_ALL("所有今日拍摄图片"),
    TODAY_PROTECTED("今日拍摄并已保护(加锁)的照片"),
    TODAY_RATED("今日拍摄并已标星(评级)的照片");

    /** 是否要求相机能力（"保护"与"标星"类需要）。 */
    val requiresCameraCapability: Boolean
        get() = this == TODAY_PROTECTED || this == TODAY_RATED
}
