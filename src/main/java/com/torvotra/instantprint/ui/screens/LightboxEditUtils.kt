/*
 * Turns images from a content URI into bitmaps and changes them into new bitmaps, then writes a
 * result out as a JPEG. Decoding reads the bounds first and picks a power-of-two sample size.
 * Colour edits are merged into one ColorMatrix and drawn through a paint. Rotation, mirroring,
 * free-angle straightening and cropping run in a fixed order, and tone edits work pixel by pixel.
 * The functions share no state, and most of them catch every exception and return null.
 */
package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// 解码最大边：超过此上限时先按采样率降采样解码
private const val MAX_DECODE_SIDE = 4096

/** 从 URI 解码 Bitmap；尺寸过大时按采样率降采样解码，失败返回 null */
fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
    // With inJustDecodeBounds set, the first pass reads only the dimensions and allocates no
    // pixels. It also uses up the stream, so a second openInputStream follows.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    } catch (_: Exception) {
        return null
    }
    val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
    // A missing stream or an unreadable format leaves no positive size, so the function returns
    // before any pixel decode.
    if (maxSide <= 0) return null
    // Example: a 10000×6000 image gives maxSide 10000 and inSampleSize 2, so it decodes at about
    // 5000×3000.
    val opts = BitmapFactory.Options().apply { inSampleSize = calculateInSampleSize(maxSide, MAX_DECODE_SIDE) }
    return try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Exception) {
        null
    }
}

// 计算 inSampleSize：按 2 的幂递增，直到 srcMaxSide / 2 / sample 小于 targetMaxSide
private fun calculateInSampleSize(srcMaxSide: Int, targetMaxSide: Int): Int {
    var sample = 1
    if (srcMaxSide > targetMaxSide) {
        val half = srcMaxSide / 2
        // Example: srcMaxSide 10000 and target 4096 give half 5000. Since 5000/1 ≥ 4096, sample
        // becomes 2, and 5000/2 = 2500 ends the loop. Sources at or below the target keep 1.
        while (half / sample >= targetMaxSide) sample *= 2
    }
    return sample
}

/**
 * 由 LightboxFilter + 色调 + 鲜艳度 + 饱和度 构建最终 ColorMatrix，
 * 用于对 Bitmap 应用预览调整。tint 按 0..100 标度传入，vibrance 与 saturation 以 1 为中性。
 */
fun buildEditColorMatrix(
    filter: LightboxFilter,
    tint: Float,
    vibrance: Float,
    saturation: Float
): ColorMatrix {
    val cm = ColorMatrix()
    // postConcat applies each later matrix to the output of the earlier ones, so the order is
    // filter, tint, vibrance, then saturation. These matrices generally don't commute, so
    // reordering changes the colours.
    cm.postConcat(filter.colorMatrix())

    // tint: 0 = 中性，数值越大绿色通道越强、红蓝通道越弱
    val tintF = tint / 100f
    val rT = 1f - (tintF * 0.10f)
    val gT = 1f + (tintF * 0.20f)
    val bT = 1f - (tintF * 0.10f)
    val tm = ColorMatrix(floatArrayOf(
        rT, 0f, 0f, 0f, 0f,
        0f, gT, 0f, 0f, 0f,
        0f, 0f, bT, 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    ))
    cm.postConcat(tm)

    // vibrance: 1.0 = 中性，>1 增强饱和，<1 降低饱和
    val vf = vibrance - 1f
    val inv = -vf
    val vm = ColorMatrix(floatArrayOf(
        1f + (vf * 0.701f), inv * 0.587f, inv * 0.114f, 0f, 0f,
        inv * 0.299f, 1f + (vf * 0.413f), inv * 0.114f, 0f, 0f,
        inv * 0.299f, inv * 0.587f, 1f + (vf * 0.886f), 0f, 0f,
        0f, 0f, 0f, 1f, 0f
    ))
    cm.postConcat(vm)

    // 饱和度：0 = 全灰，1 = 原色，2 = 2倍饱和
    val sm = ColorMatrix()
    // setSaturation overwrites the whole matrix, so it gets its own ColorMatrix and is
    // concatenated afterwards.
    sm.setSaturation(saturation)
    cm.postConcat(sm)

    return cm
}

/**
 * 把 ColorMatrix + 归一化裁剪矩形应用到 Bitmap，返回新的 Bitmap。
 * @param cropRectF 归一化裁剪矩形（left, top, right, bottom 均为 0..1），null 表示不裁剪。
 */
fun applyEditsToBitmap(src: Bitmap, colorMatrix: ColorMatrix, cropRectF: RectF?): Bitmap? {
    return try {
        // The filter is applied while drawing onto a fresh ARGB_8888 bitmap of the same size, so
        // src is left untouched.
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(colorMatrix) }
        val filtered = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(filtered).drawBitmap(src, 0f, 0f, paint)
        if (cropRectF != null) {
            // The coercions keep the crop inside the bitmap and at least one pixel wide and tall.
            // Example: width 1000 with left 0.2 and right 0.1 gives left 200, and right is raised
            // from 100 to 201.
            val left   = (cropRectF.left   * filtered.width).toInt().coerceIn(0, filtered.width - 1)
            val top    = (cropRectF.top    * filtered.height).toInt().coerceIn(0, filtered.height - 1)
            val right  = (cropRectF.right  * filtered.width).toInt().coerceIn(left + 1, filtered.width)
            val bottom = (cropRectF.bottom * filtered.height).toInt().coerceIn(top + 1, filtered.height)
            Bitmap.createBitmap(filtered, left, top, right - left, bottom - top)
        } else filtered
    } catch (_: Exception) { null }
}

/**
 * 对 Bitmap 依次应用真实裁剪变换：
 *   1. 90° 旋转（rotated90 × 90）
 *   2. 水平镜像（mirrored → 左右翻转）
 *   3. 垂直镜像（mirroredV → 上下翻转）
 *   4. 任意角度旋转（angleDeg，自动缩放以填满边框）
 *   5. 归一化裁剪矩形（cropRectF）
 *
 * @param rotated90      90° 倍数，按 4 取模，0=无旋转
 * @param mirrored       true 时水平翻转（左右对调）
 * @param angleDeg       任意角度，0f 表示不旋转，自动缩放防止出现黑边
 * @param mirroredV      true 时垂直翻转（上下对调），默认 false
 */
fun applyCropTransform(
    src: Bitmap,
    cropRectF: RectF?,
    rotated90: Int,
    mirrored: Boolean,
    angleDeg: Float,
    mirroredV: Boolean = false
): Bitmap? {
    return try {
        // This normalises any count into 0..3: −1 becomes 3 (270°) and 5 becomes 1 (90°).
        val mod = ((rotated90 % 4) + 4) % 4

        // 1. 90° 旋转
        val rotated = if (mod != 0) {
            val m = Matrix().apply { postRotate(mod * 90f) }
            // For 90° or 270° the output width and height swap, which every later step then sees.
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        } else src

        // 2. 水平镜像（左右翻转）
        val hMirrored = if (mirrored) {
            val m = Matrix().apply {
                postScale(-1f, 1f)
                // The negative scale maps x into −width..0, and the translate shifts it back to
                // 0..width.
                postTranslate(rotated.width.toFloat(), 0f)
            }
            Bitmap.createBitmap(rotated, 0, 0, rotated.width, rotated.height, m, true)
        } else rotated

        // 3. 垂直镜像（上下翻转）
        val hvMirrored = if (mirroredV) {
            val m = Matrix().apply {
                postScale(1f, -1f)
                postTranslate(0f, hMirrored.height.toFloat())
            }
            Bitmap.createBitmap(hMirrored, 0, 0, hMirrored.width, hMirrored.height, m, true)
        } else hMirrored

        // 4. 任意角度旋转（自动缩放防止出现黑边）
        val transformed = if (angleDeg != 0f) {
            val rad = Math.toRadians(angleDeg.toDouble())
            // Absolute values give the same scale for +θ and −θ and for angles beyond 90°.
            val absCos = abs(cos(rad)).toFloat()
            val absSin = abs(sin(rad)).toFloat()
            val iw = hvMirrored.width.toFloat()
            val ih = hvMirrored.height.toFloat()
            // The frame, turned back by the angle, needs a box of (iw·sin+ih·cos) by
            // (iw·cos+ih·sin), and the larger ratio makes the image cover it in both directions.
            // Example: 400×300 at 30° gives 1.533 and 1.241, so scale is 1.533.
            val scale = maxOf(
                (iw * absSin + ih * absCos) / ih,
                (iw * absCos + ih * absSin) / iw
            ).coerceAtLeast(1f)
            // The output keeps the input size, and the black fill shows only where the drawn image
            // doesn't reach.
            val res = Bitmap.createBitmap(hvMirrored.width, hvMirrored.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(res)
            canvas.drawColor(android.graphics.Color.BLACK)
            val m = Matrix().apply {
                // Both operations pivot on the centre, so the image stays centred, and the scaling
                // happens before the rotation.
                postScale(scale, scale, iw / 2f, ih / 2f)
                postRotate(angleDeg, iw / 2f, ih / 2f)
            }
            canvas.drawBitmap(hvMirrored, m, null)
            res
        } else hvMirrored

        // 5. 裁剪矩形
        if (cropRectF != null) {
            // The normalised crop refers to the bitmap after rotation, mirroring and
            // straightening, and uses the same clamping as applyEditsToBitmap.
            val left   = (cropRectF.left   * transformed.width).toInt().coerceIn(0, transformed.width - 1)
            val top    = (cropRectF.top    * transformed.height).toInt().coerceIn(0, transformed.height - 1)
            val right  = (cropRectF.right  * transformed.width).toInt().coerceIn(left + 1, transformed.width)
            val bottom = (cropRectF.bottom * transformed.height).toInt().coerceIn(top + 1, transformed.height)
            Bitmap.createBitmap(transformed, left, top, right - left, bottom - top)
        } else transformed
    } catch (_: Exception) { null }
}

/**
 * 将编辑后的 Bitmap 保存为 JPEG 到应用的外部私有目录，返回 file URI 字符串；失败返回 null。
 */
fun saveEditedBitmap(context: Context, bitmap: Bitmap): String? {
    return try {
        // mkdirs returns false when the folder already exists, and that result is ignored.
        val dir = File(context.getExternalFilesDir(null), "edited")
        dir.mkdirs()
        val file = File(dir, "edited_${System.currentTimeMillis()}.jpg")
        // JPEG quality is 92, and JPEG output carries no alpha.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out)
        }
        // The result is a file-scheme URI string built from the absolute path.
        Uri.fromFile(file).toString()
    } catch (_: Exception) {
        null
    }
}

/**
 * 应用色调参数（曝光、对比度、色温、高光、补光、阴影、白色、黑色）到 Bitmap，
 * 通过逐像素处理实现；输出像素均为不透明。
 */
fun applyToneToBitmap(
    src: Bitmap,
    exposure: Float,
    contrast: Float,
    temperature: Float,
    highlights: Float,
    lights: Float,
    shadows: Float,
    whites: Float,
    blacks: Float
): Bitmap? {
    return try {
        val w = src.width
        val h = src.height
        val pixels = IntArray(w * h)
        // All pixels are copied into one IntArray, changed in place and turned into a new bitmap
        // at the end.
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // Example: exposure 100 gives 2^1.5 ≈ 2.83, −100 gives about 0.35, and 0 gives 1.
        val expMul = (2.0.pow(exposure / 100.0 * 1.5)).toFloat()
        // Example: contrast 50 gives 1.5, while −100 gives 0, which flattens every channel to 0.5.
        val contrastFactor = 1f + contrast / 100f
        // Example: temperature 100 gives 0.18, so red is scaled by 1.18 and blue by 0.82, while
        // green is untouched.
        val warmAmt = temperature / 100f * 0.18f

        for (i in pixels.indices) {
            val px = pixels[i]
            // The source alpha is discarded and every output pixel is opaque.
            val alpha = 0xFF000000.toInt()
            var r = Color.red(px) / 255f
            var g = Color.green(px) / 255f
            var b = Color.blue(px) / 255f

            // 曝光：亮度乘法
            r *= expMul; g *= expMul; b *= expMul

            // 色温：正值增强红色、减弱蓝色，负值相反
            r = r * (1f + warmAmt); b = b * (1f - warmAmt)

            // 对比度：以 0.5 为中心缩放
            r = (r - 0.5f) * contrastFactor + 0.5f
            // Channels are not clamped between steps, so exposure can push them past 1 before
            // contrast. Clamping happens only after the zone offset.
            g = (g - 0.5f) * contrastFactor + 0.5f
            b = (b - 0.5f) * contrastFactor + 0.5f

            // 亮度（BT.601 感知权重）
            val lum = 0.299f * r + 0.587f * g + 0.114f * b

            // Hermite smoothstep: it is 0 at or below e0, 1 at or above e1, and eases between
            // them.
            fun smooth(e0: Float, e1: Float, v: Float): Float {
                val t = ((v - e0) / (e1 - e0)).coerceIn(0f, 1f)
                return t * t * (3f - 2f * t)
            }

            // Every zone weight is 0 at lum 0 and at lum 1 and peaks inside its own band. Example:
            // lum 0.7 gives smooth ≈ 0.606, so hiW ≈ 0.606 × 0.3 ≈ 0.18.
            val hiW   = smooth(0.50f, 0.85f, lum) * (1f - lum)
            val lightW = smooth(0.35f, 0.60f, lum) * (1f - smooth(0.70f, 0.90f, lum)) * 0.5f
            val shadW  = (1f - smooth(0.15f, 0.50f, lum)) * lum
            val whiW   = smooth(0.80f, 1.00f, lum) * (1f - lum)
            val blkW   = (1f - smooth(0.00f, 0.20f, lum)) * lum

            // One offset is added to all three channels alike, so the zones shift brightness
            // without changing hue. Each slider is divided by 100 first.
            val adj = highlights / 100f * hiW +
                      lights     / 100f * lightW +
                      shadows    / 100f * shadW +
                      whites     / 100f * whiW +
                      blacks     / 100f * blkW

            // Clamping keeps the later ×255 within 0..255, so the shifted channels never spill
            // into each other's bits.
            r = (r + adj).coerceIn(0f, 1f)
            g = (g + adj).coerceIn(0f, 1f)
            b = (b + adj).coerceIn(0f, 1f)

            pixels[i] = alpha or
                        ((r * 255f).toInt() shl 16) or
                        ((g * 255f).toInt() shl 8) or
                        (b * 255f).toInt()
        }

        // The result is a new bitmap built from the array, separate from src.
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    } catch (_: Exception) { null }
}

/**
 * 将 Bitmap 长边等比缩放到 [maxSide]。
 * 若 Bitmap 长边 ≤ maxSide，原样返回。
 */
fun scaleBitmapToMaxSide(src: Bitmap, maxSide: Int): Bitmap {
    val longSide = maxOf(src.width, src.height)
    // When no scaling is needed, the same instance is returned rather than a copy.
    if (longSide <= maxSide) return src
    val ratio = maxSide.toFloat() / longSide
    // Example: 5000×1000 with maxSide 2000 gives ratio 0.4 and 2000×400. The floor of 1 stops a
    // very thin side from rounding to 0.
    val dstW = (src.width  * ratio).toInt().coerceAtLeast(1)
    val dstH = (src.height * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(src, dstW, dstH, true)
}
