// 替身（stand-in）：本地低光增强（Zero-DCE）模型没有可用的包，这里不加载模型。
// isLoaded() 一律为 false，AiColorModes 给出"低光增强不可用"并返回 null。
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap

/**
 * load does nothing and isLoaded always returns false; enhance returns the same bitmap it
 * receives, whatever the iterations.
 */
internal object LightboxLocalColorEngine {
    fun load(context: Context) {}

    fun isLoaded(): Boolean = false

    /** 未加载模型时不改动图片。 */
    fun enhance(src: Bitmap, iterations: Double): Bitmap = src
}
