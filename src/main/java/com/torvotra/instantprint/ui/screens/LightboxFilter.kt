/*
 * Defines the base filters whose ColorMatrix buildEditColorMatrix concatenates first.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.ColorMatrix

/**
 * Lightbox 滤镜：在组合 matrix 中作为基准滤镜叠加在 tint/vibrance/saturation 之前。
 */
enum class LightboxFilter(val label: String) {
    ORIGINAL("原图"),
    TORVOTRA("TORVOTRA 风格");

    /**
     * A new matrix is built on each call. For TORVOTRA the channel scales and offsets act first,
     * then saturation 1.18.
     */
    fun colorMatrix(): ColorMatrix = when (this) {
        ORIGINAL -> ColorMatrix()
        TORVOTRA -> ColorMatrix(floatArrayOf(
            1.08f, 0f, 0f, 0f, 8f,
            0f, 1.06f, 0f, 0f, 4f,
            0f, 0f, 1.02f, 0f, -2f,
            0f, 0f, 0f, 1f, 0f
        )).apply { postConcat(ColorMatrix().apply { setSaturation(1.18f) }) }
    }
}
