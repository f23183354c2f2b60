/*
 * Estimates colour-correction settings from a 192×192 downscaled copy of a bitmap, then applies
 * them pixel by pixel to the full-size image. analyze produces gray-world white balance blended
 * with a highlight reference, plus exposure, contrast and saturation derived from histograms.
 * torvotraStyle computes a fixed-target variant from similar statistics. Both return Params, which
 * apply consumes, so analysis must run first. An optional face mask is tested during analysis, and
 * in apply its alpha is resampled to image size to weight local exposure and saturation. Each
 * pixel passes through white balance, exposure, contrast, saturation, the strength blend and
 * clamping, in that order.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.ln
import kotlin.math.pow

/**
 * 自动色彩引擎：在降采样图上统计白平衡、曝光、对比度、饱和度参数（[analyze] / [torvotraStyle]），
 * 再由 [apply] 逐像素应用；带人脸 mask 时对人脸区域做局部曝光与饱和度调整。
 */
object AutoColorEngine {
    /**
     * A FloatArray field defeats the generated data-class equality, so equals and hashCode are
     * overridden to compare gains by content.
     */
    data class Params(
        /** 白平衡 gain (R/G/B)，1.0 == 不变 */
        val wbGain: FloatArray,
        /** 曝光补偿 EV，0 == 不变 */
        val exposureEv: Float,
        /** 对比度，1.0 == 不变 */
        val contrast: Float,
        /** 饱和度增益，1.0 == 不变 */
        val saturation: Float,
        /** 人脸 mask 中有足够多的人脸像素时为 true */
        val hasFace: Boolean,
        /** 原图平均饱和度 0..1 **/
        val satBefore: Float = 0.209f,
        /** 分析图亮度的 5% / 95% 分位（0..1） */
        val p05: Float? = null,
        val p95: Float? = null,
    ) {
        // wbGain 按内容比较
        override fun equals(other: Any?): Boolean =
            other is Params &&
                wbGain.contentEquals(other.wbGain) &&
                exposureEv == other.exposureEv &&
                contrast == other.contrast &&
                saturation == other.saturation &&
                hasFace == other.hasFace &&
                satBefore == other.satBefore &&
                p05 == other.p05 &&
                p95 == other.p95

        /**
         * Hashes the same fields equals compares so equal Params hash alike; null percentiles
         * contribute 0.
         */
        override fun hashCode(): Int {
            var result = wbGain.contentHashCode()
            result = 31 * result + exposureEv.hashCode()
            result = 31 * result + contrast.hashCode()
            result = 31 * result + saturation.hashCode()
            result = 31 * result + hasFace.hashCode()
            result = 31 * result + satBefore.hashCode()
            result = 31 * result + (p05?.hashCode() ?: 0)
            result = 31 * result + (p95?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * 192×192 gives 36864 samples, the literal total passed to percentile in analyze; both must
     * change together.
     */
    private const val STAT_SIZE = 192       // 统计用降采样尺寸
    private const val WB_MAX_GAIN = 1.12f   // 白平衡 gain 限幅
    private const val EV_MAX = 0.35f        // 自动曝光上限
    private const val CONTRAST_MAX = 1.18f  // 对比度上限
    private const val SAT_MAX_GAIN = 1.35f  // 饱和度上限
    /**
     * Example: a gain of 1.03 becomes 1.0, while 1.05 is kept and then clamped.
     */
    private const val WB_DEADZONE = 0.035f  // gain 与 1.0 的差小于此值时视为 1.0
    private const val SAT_TARGET = 0.30f    // 平均饱和度目标，达到或超过就不加
    private const val FACE_SAT_BOOST = 1.18f// 人脸局部额外饱和 boost
    private const val FACE_EV_BOOST = 1.12f // 人脸局部提亮系数
    private const val EV_DEADZONE = 0.06f   // 自动曝光死区（|EV| < 此值当作 0）
    private const val CONTRAST_DEADZONE = 0.02f // 对比度死区（> 1 + 此值才应用, 否则 1.0）

    // -------------------------------------------------------------------------
    // Torvotra 风格基线参数
    // -------------------------------------------------------------------------
    /** R - B 目标差值 */
    const val TORVOTRA_RB_SHIFT = -0.011f
    private const val TORVOTRA_RB_GAIN = 1.06f
    /** 亮度 luma 目标 */
    private const val TORVOTRA_LUMA_TARGET = 0.535f
    const val TORVOTRA_LUMA_GAIN = 1.131f
    /** 亮度调整上限 */
    private const val TORVOTRA_EV_MAX = 0.45f
    /** 饱和度目标均值 */
    private const val TORVOTRA_SAT_TARGET = 0.24f
    const val TORVOTRA_SAT_GAIN = 1.081f

    /** 分析原图 —— 返回 Params。不修改原图。*/
    fun analyze(src: Bitmap, faceMask: Bitmap? = null): Params {
        // Scaling to a square ignores aspect ratio, so statistics come from a stretched copy.
        val sample = Bitmap.createScaledBitmap(src, STAT_SIZE, STAT_SIZE, true)
        val pixels = IntArray(STAT_SIZE * STAT_SIZE)
        sample.getPixels(pixels, 0, STAT_SIZE, 0, 0, STAT_SIZE, STAT_SIZE)

        // 一次遍历同时统计：RGB 均值、饱和度、亮度直方图（64 桶）、各通道直方图
        val lumaHist = IntArray(64)
        var sumR = 0f; var sumG = 0f; var sumB = 0f; var sumSat = 0f
        val n = pixels.size.toFloat()
        val rHist = IntArray(256); val gHist = IntArray(256); val bHist = IntArray(256)
        for (p in pixels) {
            // Alpha is ignored; only the RGB bytes feed the statistics.
            val r = (p ushr 16) and 0xff
            val g = (p ushr 8) and 0xff
            val b = p and 0xff
            sumR += r; sumG += g; sumB += b
            // 饱和度近似（max-min）
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            sumSat += (mx - mn).toFloat()
            lumaHist[lumaBucket(r, g, b)]++
            rHist[r]++
            gHist[g]++
            bHist[b]++
        }
        val avgR = sumR / n / 255f
        val avgG = sumG / n / 255f
        val avgB = sumB / n / 255f
        val avgSat = sumSat / n / 255f

        // 1. 自动白平衡（gray world）
        val avgAll = (avgR + avgG + avgB) / 3f
        // Gray world: each gain is the three-channel mean over that channel's mean. Example: R
        // 0.6, G 0.5, B 0.4 gives gains 0.833, 1.0, 1.25. A zero channel mean yields Infinity,
        // which applyDeadzone clamps to 1.12.
        var gainR = if (avgAll > 0.0001f) avgAll / avgR else 1f
        var gainG = if (avgAll > 0.0001f) avgAll / avgG else 1f
        var gainB = if (avgAll > 0.0001f) avgAll / avgB else 1f

        // 各通道 99 分位
        val p99R = percentile(rHist, 0.99f, 36864)
        val p99G = percentile(gHist, 0.99f, 36864)
        val p99B = percentile(bHist, 0.99f, 36864)
        // 高光足够亮时，用高光参考色修正 gain
        if (p99R > 200 && p99G > 200 && p99B > 200) {
            val refR = p99R / 255f; val refG = p99G / 255f; val refB = p99B / 255f
            val refAvg = (refR + refG + refB) / 3f
            if (refAvg > 0.0001f) {
                // gray-world gain 与高光参考 gain 各占 50%
                gainR = (gainR + refAvg / refR) * 0.5f
                gainG = (gainG + refAvg / refG) * 0.5f
                gainB = (gainB + refAvg / refB) * 0.5f
            }
        }
        // Continuing the gray-world example, 0.833→0.88, 1.0→1.0, 1.25→1.12.
        val wbR = applyDeadzone(gainR, WB_DEADZONE, WB_MAX_GAIN)
        val wbG = applyDeadzone(gainG, WB_DEADZONE, WB_MAX_GAIN)
        val wbB = applyDeadzone(gainB, WB_DEADZONE, WB_MAX_GAIN)

        // Results are bucket centres, so they move in steps of 1/64.
        val p05 = percentileLuma(lumaHist, 0.05f) // 0..1 luma
        val p50 = percentileLuma(lumaHist, 0.50f)
        val p95 = percentileLuma(lumaHist, 0.95f)

        // auto exposure：暗部或高光占比大时按中位亮度的对数推算，否则按中位亮度与 0.45 的差线性推算
        var ev = (if (p05 < 0.12f || p95 > 0.95f) {
            // log2 of 0.45 over the median; p50 is floored at 0.02 and the ratio at 0.1. Example:
            // p50 0.2 gives log2(2.25)≈1.17, clamped to 0.35. In the linear branch, p50 0.3 gives
            // 0.0525, which the deadzone zeroes.
            ln(maxOf(0.45f / maxOf(p50, 0.02f), 0.1f).toDouble()).toFloat() /
                ln(2.0).toFloat()
        } else {
            (0.45f - p50) * 0.35f
        }).coerceIn(-EV_MAX, EV_MAX)
        if (Math.abs(ev) < EV_DEADZONE) ev = 0f

        // auto contrast（luma p05-p95 range）
        val lumaRange = p95 - p05
        // Contrast is only ever raised: range 0.7 gives 1.171, and range 0.5 gives 1.64, clamped
        // to 1.18. Ranges at or below 0.05, or at least 0.82, leave it at 1.
        val contrast = if (lumaRange > 0.05f && lumaRange < 0.82f) {
            (0.82f / lumaRange).coerceIn(1f, CONTRAST_MAX)
        } else 1f
        // Example: range 0.81 gives 1.012, under the deadzone, so 1.0.
        val cClamped = if (contrast - 1f < CONTRAST_DEADZONE) 1f else contrast

        // auto saturation（原图平均饱和度低于目标时适当增加）
        val sat = if (avgSat > 0.02f && avgSat < SAT_TARGET) {
            (SAT_TARGET / avgSat).coerceIn(1f, SAT_MAX_GAIN)
        } else 1f

        // Face presence comes from a coarse 64×64 sample of the mask.
        val hasFace = faceMask != null && hasFacePixels(faceMask, src.width, src.height)

        return Params(
            wbGain = floatArrayOf(wbR, wbG, wbB),
            exposureEv = ev,
            contrast = cClamped,
            saturation = sat,
            hasFace = hasFace,
            satBefore = avgSat,
            p05 = p05, p95 = p95,
        )
    }

    /**
     * 应用 auto color 参数；有人脸 mask 时，人脸区域按 mask 强度混合局部曝光并额外增加饱和度。
     * strength 0..1：0 = 原图，1 = 完整效果。像素数过大时返回 null。
     */
    fun apply(src: Bitmap, p: Params, strength: Float = 1f, faceMask: Bitmap? = null): Bitmap? {
        // Strength outside 0..1 is clamped, so 0 reproduces the input apart from alpha, which is
        // forced opaque.
        val s = strength.coerceIn(0f, 1f)
        val w = src.width
        val h = src.height
        val n = w * h
        // Rejects images above 4.5 million pixels; callers get null and must downscale first.
        if (n > 4_500_000) {   // 3000×1500
            Log.e("AutoColor", "图片过大拒绝处理: ${w}x${h}（${n} 像素），请先缩放")
            return null
        }
        val pixels = IntArray(n)
        src.getPixels(pixels, 0, w, 0, 0, w, h)

        // 预先准备人脸 mask 像素（alpha>16 = 人脸）
        val maskArr = ByteArray(n)
        var hasFaceAny = false
        // The mask is ignored unless analysis also set hasFace.
        if (faceMask != null && p.hasFace) {
            val mw = faceMask.width
            val mh = faceMask.height
            val mp = IntArray(mw * mh)
            faceMask.getPixels(mp, 0, mw, 0, 0, mw, mh)
            // mask 可能和原图分辨率不同：scale to 原图坐标（最近邻）
            val sx = mw.toFloat() / w
            val sy = mh.toFloat() / h
            for (y in 0 until h) {
                val my = (y * sy).toInt().coerceIn(0, mh - 1)
                val rowBase = y * w
                val mbase = my * mw
                for (x in 0 until w) {
                    val mx = (x * sx).toInt().coerceIn(0, mw - 1)
                    val a = (mp[mbase + mx] ushr 24) and 0xff
                    // Alpha above 127 wraps to a negative byte, so readers mask it with 0xff; only
                    // values over 16 are stored, keeping 0 as "not face".
                    if (a > 16) { maskArr[rowBase + x] = a.toByte(); hasFaceAny = true }
                }
            }
        }

        // 统计人脸区域平均亮度 → faceEv
        var faceLumaSum = 0f
        var faceLumaCount = 0f
        if (hasFaceAny) {
            for (i in 0 until n) {
                if (maskArr[i].toInt() == 0) continue
                val px = pixels[i]
                val r = (px ushr 16) and 0xff; val g = (px ushr 8) and 0xff; val b = px and 0xff
                // The sum of all three channels, divided by count×765 below, gives mean brightness
                // in 0..1.
                faceLumaSum += r + g + b
                faceLumaCount++
            }
            // Fewer than 16 face pixels disables all local treatment, including the saturation
            // boost.
            if (faceLumaCount < 16f) hasFaceAny = false       // 人脸像素太少则不做局部处理
        }
        val faceLuma = if (hasFaceAny && faceLumaCount >= 16f) faceLumaSum / (faceLumaCount * 765f) else 0.48f
        // 人脸亮度基线 0.48：低于则提亮、高于则略降
        val faceEvExtra = if (hasFaceAny && faceLuma > 0.0001f) {
            // Divides by ln 2 to get log2. Example: face luma 0.3 gives log2(1.6)≈0.68, times 1.12
            // is 0.76, clamped to 0.35.
            val evLog = ln((0.48f / faceLuma).toDouble()).toFloat() / 0.6931472f
            (evLog * FACE_EV_BOOST).coerceIn(-EV_MAX, EV_MAX)
        } else 0f

        for (i in 0 until n) {
            val px = pixels[i]
            val r0 = (px ushr 16) and 0xff; val g0 = (px ushr 8) and 0xff; val b0 = px and 0xff
            val maskVal = if (hasFaceAny) (maskArr[i].toInt() and 0xff) else 0
            val k = maskVal / 255f

            // 人脸区域饱和度：saturation * (1 + k * (FACE_SAT_BOOST - 1))
            val satBoost = (FACE_SAT_BOOST - 1f) * k + 1f
            // Equals saturation×satBoost. Example: saturation 1.2 with k=1 gives 1.416, and faces
            // still get 1.18 when global saturation is 1.
            val faceSat = 1f + (p.saturation * satBoost - 1f)

            var r = r0 * p.wbGain[0]
            var g = g0 * p.wbGain[1]
            var b = b0 * p.wbGain[2]
            // EV：人脸区域按 mask 强度混合 faceEvExtra
            val ev = if (hasFaceAny) p.exposureEv * (1f - k) + faceEvExtra * k else p.exposureEv
            if (ev != 0f) {
                val f = 2.0.pow(ev.toDouble()).toFloat()
                r *= f; g *= f; b *= f
            }
            if (p.contrast != 1f) {
                val c = p.contrast
                // Pivots around mid-grey 128 with no intermediate clamp, so out-of-range values
                // from earlier steps carry through to the final clamp.
                r = (r - 128f) * c + 128f
                g = (g - 128f) * c + 128f
                b = (b - 128f) * c + 128f
            }
            // saturation
            if (faceSat != 1f) {
                // Rec. 601 luma; saturation scales each channel's distance from it, so 0 would
                // give grey.
                val luma = 0.299f * r + 0.587f * g + 0.114f * b
                r = luma + (r - luma) * faceSat
                g = luma + (g - luma) * faceSat
                b = luma + (b - luma) * faceSat
            }
            // 按 strength 在原图与完整效果之间混合
            if (s < 1f) {
                // Blends against the untouched source channels, not the white-balanced ones.
                r = r0 + (r - r0) * s
                g = g0 + (g - g0) * s
                b = b0 + (b - b0) * s
            }

            // clamp & pack
            val ri = r.toInt().coerceIn(0, 255)
            val gi = g.toInt().coerceIn(0, 255)
            val bi = b.toInt().coerceIn(0, 255)
            pixels[i] = (0xff shl 24) or (ri shl 16) or (gi shl 8) or bi
        }
        // Results go to a new bitmap, so src is unchanged.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        Log.d("AutoColor", "apply ${w}x${h} (${n}px) face=$hasFaceAny wb=(${p.wbGain[0]},${p.wbGain[1]},${p.wbGain[2]}) ev=${p.exposureEv} con=${p.contrast} sat=${p.saturation} strength=$s")
        return out
    }

    /** 亮度 0..1 → 64 桶直方图下标 */
    private fun lumaBucket(r: Int, g: Int, b: Int): Int {
        // Example: luma 0.5 gives bucket 32; luma 1.0 gives 64, pulled back to 63.
        val idx = (lumaOf(r, g, b) * 64).toInt()
        return if (idx < 0) 0 else if (idx > 63) 63 else idx
    }

    /**
     * 256 桶通道直方图的 q 分位值，范围 [0, 255]。
     */
    private fun percentile(hist: IntArray, q: Float, total: Int): Int {
        // q: 0~1
        val target = (total * q).toInt().coerceAtLeast(1)
        var cum = 0
        // Returns the first bin whose cumulative count reaches the target, which is at least 1.
        for (i in 0..255) { cum += hist[i]; if (cum >= target) return i }
        // Reached only if total exceeds the histogram's actual count.
        return 255
    }

    /** 64 桶亮度直方图的 q 分位，返回桶中心对应的 luma（0..1）。 */
    private fun percentileLuma(hist: IntArray, q: Float): Float {
        // Guards an empty histogram; it then never reaches the target and returns 1.
        val total = hist.sum().coerceAtLeast(1)
        val target = (total * q).toInt().coerceAtLeast(1)
        var cum = 0
        for (i in 0..63) { cum += hist[i]; if (cum >= target) return (i + 0.5f) / 64f }
        return 1f
    }

    /**
     * Limits are symmetric: max 1.12 allows 0.88..1.12.
     */
    private fun applyDeadzone(g: Float, deadzone: Float, max: Float): Float {
        if (Math.abs(g - 1f) < deadzone) return 1f
        // Gains outside the deadzone are limited to 1 ± (max - 1), e.g. 0.88..1.12 for max 1.12.
        return g.coerceIn(2f - max, max)
    }

    /**
     * More than 20 of 4096 samples with alpha above 16 counts as a face.
     */
    private fun hasFacePixels(mask: Bitmap, w: Int, h: Int): Boolean {
        // 快速采样：缩到 64×64 后统计 alpha>16 的像素数
        val s = Bitmap.createScaledBitmap(mask, 64, 64, true)
        val p = IntArray(64 * 64)
        s.getPixels(p, 0, 64, 0, 0, 64, 64)
        var c = 0
        for (px in p) if (((px ushr 24) and 0xff) > 16) c++
        return c > 20
    }

    private fun lumaOf(r: Int, g: Int, b: Int): Float = (0.299f * r + 0.587f * g + 0.114f * b) / 255f

    /**
     * Torvotra 风格参数：亮度向 TORVOTRA_LUMA_TARGET 调整，R-B 差向 TORVOTRA_RB_SHIFT 校正，
     * 平均饱和度低于 TORVOTRA_SAT_TARGET 时提升，亮度跨度很大时略降对比度。
     */
    fun torvotraStyle(src: Bitmap, faceMask: Bitmap? = null): Params {
        val sample = Bitmap.createScaledBitmap(src, STAT_SIZE, STAT_SIZE, true)
        val pixels = IntArray(STAT_SIZE * STAT_SIZE)
        sample.getPixels(pixels, 0, STAT_SIZE, 0, 0, STAT_SIZE, STAT_SIZE)

        val lumaHist = IntArray(64)
        var sumR = 0f; var sumB = 0f; var sumSat = 0f; var sumLuma = 0f
        val n = pixels.size.toFloat()
        for (p in pixels) {
            val r = (p ushr 16) and 0xff
            val g = (p ushr 8) and 0xff
            val b = p and 0xff
            sumR += r; sumB += b
            sumSat += (maxOf(r, g, b) - minOf(r, g, b)).toFloat()
            val lumaF = 0.299f * r + 0.587f * g + 0.114f * b
            sumLuma += lumaF
            // Same bucketing as lumaBucket, computed inline from the luma already summed.
            lumaHist[((lumaF / 255f) * 64f).toInt().coerceIn(0, 63)]++
        }
        val avgR = sumR / n / 255f
        val avgB = sumB / n / 255f
        val avgSat = sumSat / n / 255f
        val meanLuma = (sumLuma / n) / 255f

        // 亮度：EV = log2(目标 / 平均亮度)，限制在 -0.20..TORVOTRA_EV_MAX
        val lumaRatio = TORVOTRA_LUMA_TARGET / maxOf(meanLuma, 0.02f)
        // log2 of target over mean. Example: mean 0.4 gives ratio 1.3375 and EV 0.42. Mean 0.9
        // gives -0.75, clamped to -0.20. The ratio floor of 0.5 bounds the pre-clamp EV at -1.
        val lumaGain = ln(maxOf(lumaRatio, 0.5f).toDouble()).toFloat() / 0.6931472f
        val effectiveEv = lumaGain.coerceIn(-0.20f, TORVOTRA_EV_MAX)
        // Shifts under 0.04 EV are zeroed.
        val evFinal = if (kotlin.math.abs(effectiveEv) < 0.04f) 0f else effectiveEv

        // 饱和度：平均饱和度低于 TORVOTRA_SAT_TARGET 时按比例提升，最多 1.5
        val satFinal = if (avgSat > 0.02f && avgSat < TORVOTRA_SAT_TARGET) {
            (TORVOTRA_SAT_TARGET / avgSat).coerceIn(1f, 1.5f)
        } else 1f

        // R-B 差向 TORVOTRA_RB_SHIFT 校正
        val currentShift = avgR - avgB
        val satR: Float
        val satB: Float
        // Example: avgR 0.5 and avgB 0.45 give shift 0.05, which is 0.061 off the target. rbGain
        // is -0.0305, so R gets 0.9695 and B 1.0305. Despite their names, these become the
        // white-balance gains.
        if (kotlin.math.abs(currentShift - TORVOTRA_RB_SHIFT) > 0.008f) {
            val rbGain = ((TORVOTRA_RB_SHIFT - currentShift) * 0.5f).coerceIn(-0.06f, 0.06f)
            satR = 1f + rbGain
            satB = 1f - rbGain
        } else { satR = 1f; satB = 1f }

        val p05 = percentileLuma(lumaHist, 0.05f)
        val p95 = percentileLuma(lumaHist, 0.95f)
        val range = p95 - p05
        // 亮度跨度很大时略降对比度
        val contrastF = if (range > 0.05f && range > 0.82f) 0.995f else 1f

        val hasFace = faceMask != null && hasFacePixels(faceMask, src.width, src.height)
        // Positional order follows the Params constructor; green gain stays 1.
        return Params(floatArrayOf(satR, 1f, satB), evFinal, contrastF, satFinal, hasFace, avgSat, p05, p95)
    }
}
