// 替身（stand-in）：TORVOTRA 风格调色的 ONNX 模型与推理运行时没有可用的包，这里不加载模型。
// apply() 一律返回 null（模型未加载），AiColorModes 随之回退到规则版调色。
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap

internal object TorvotraToneOnnx {
    /** 模型未加载：返回 null，由调用方回退。 */
    fun apply(context: Context, src: Bitmap, strength: Float): Bitmap? = null
}
