/*
 * Enhances a photo's colour according to a chosen style preset. apply first shrinks the bitmap to
 * a working size. It then takes one of three paths: the ONNX tone model, the Zero-DCE low-light
 * model, or rule-based parameters from AutoColorEngine that the style's offsets, targets and
 * multipliers adjust. buildFaceMask turns face boxes in card coordinates into a feathered alpha
 * bitmap, which callers pass to apply as faceMask. Only faceFirst styles forward that mask to the
 * engine.
 */
package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.log2
import kotlin.math.max

/**
 * 多模式色彩增强：
 *  - TORVOTRA 风格：ONNX 模型（不可用时回退规则版）
 *  - 自动调色/通透/人物优先/暖调/冷调/胶片/复古/黑白：AutoColorEngine 规则算法
 *  - 低光增强：Zero-DCE 本地模型
 */
object AiColorModes {

    /**
     * A mid-range strength value; apply's own strength parameter defaults to 1f, not to this.
     */
    const val DEFAULT_STRENGTH = 0.5f

    /**
     * apply checks only for ZERO_DCE, which sends the style down the local low-light model path.
     */
    enum class ModelKind { NONE, ZERO_DCE }

    /**
     * When satTarget or contrastTarget is non-null, apply ignores satMul or contrastMul for that
     * channel. A positive tempOffset raises red and lowers blue, while tintOffset scales red and
     * blue together.
     */
    data class Style(
        val id: String,
        val label: String,
        val desc: String,
        val satMul: Float = 1f, val satTarget: Float? = null,
        val contrastMul: Float = 1f, val contrastTarget: Float? = null,
        val brightMul: Float = 1f,
        val tempOffset: Float = 0f,
        val tintOffset: Float = 0f,
        val faceFirst: Boolean = false,
        val useTorvotraStyle: Boolean = false,
        val useOnnxModel: Boolean = false,
        val needsModel: ModelKind = ModelKind.NONE,
    )

    val PRESETS: List<Style> = listOf(
        Style("torvotra", "TORVOTRA 风格",
            "★AI 学你的审美（310 对修图训练），逐张判断该调多少",
            faceFirst = true, useTorvotraStyle = true, useOnnxModel = true),
        Style("torvotra_rule", "TORVOTRA 规则版",
            "纯算法向你的审美均值靠（不用模型，最快）",
            faceFirst = true, useTorvotraStyle = true),
        Style("auto", "自动调色",
            "分析图片自动校正色温/对比/饱和",
            satTarget = 0.30f, contrastTarget = 0.82f, faceFirst = true),
        Style("vivid", "通透",
            "提高饱和与对比，色彩更艳丽",
            satTarget = 0.38f, contrastTarget = 0.86f, faceFirst = true),
        Style("portrait", "人物优先",
            "人脸区域额外提亮增艳，肤色更通透",
            satTarget = 0.32f, contrastTarget = 0.83f, faceFirst = true),
        Style("warm", "暖调",
            "偏暖的胶片感，适合活动现场暖光",
            satTarget = 0.32f, satMul = 1.1f, tempOffset = 0.10f),
        Style("cool", "冷调",
            "偏冷的清爽感，适合阴天/室内白炽",
            satTarget = 0.30f, satMul = 1.08f, tempOffset = -0.12f),
        Style("film", "胶片",
            "压低饱和提对比，模拟胶片质感",
            contrastTarget = 0.80f, satMul = 0.80f, brightMul = 1.02f),
        Style("vintage", "复古",
            "偏暖低饱和，褪色怀旧",
            contrastTarget = 0.78f, satMul = 0.78f, tempOffset = 0.08f),
        Style("bw", "黑白",
            "完全去饱和，转为单色",
            satMul = 0.0f, contrastTarget = 0.84f),
        Style("lowlight", "低光增强",
            "提亮暗部（需要 AI 模型）",
            needsModel = ModelKind.ZERO_DCE),
    )

    /**
     * This holds only a relabelled copy of PRESETS[0]; the id stays "torvotra" and the ONNX and
     * rule-fallback flags carry over, so PRESETS must keep that entry first.
     */
    val ALL: List<Style> = listOf(
        PRESETS[0].copy(
            label = "自动调色",
            desc = "按你的修图习惯逐张判断该调多少（模型不可用时自动走规则版）",
        ),
    )

    /**
     * Lookup searches ALL, not PRESETS, so every id other than "torvotra" (including "auto" or "bw")
     * resolves to ALL[0].
     */
    fun byId(id: String): Style = ALL.firstOrNull { it.id == id } ?: ALL[0]

    // 色彩分析 working size（长边上限）
    private const val COLOR_MAX_SIDE = 2048

    /** 按色彩长边缩放到 COLOR_MAX_SIDE 以内 */
    fun fitForColor(src: Bitmap): Bitmap {
        // Example: a 4000x3000 source gives sc = 0.512 and becomes 2048x1536.
        val maxSide = max(src.width, src.height)
        // Small sources are returned as the same instance, so callers cannot count on getting a
        // separate bitmap.
        if (maxSide <= COLOR_MAX_SIDE) return src
        val sc = COLOR_MAX_SIDE.toFloat() / maxSide.toFloat()
        return Bitmap.createScaledBitmap(
            src,
            (src.width * sc).toInt().coerceAtLeast(1),
            (src.height * sc).toInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * 全卡 alpha mask（alpha 255=人脸，0=非人脸），用于 AutoColorEngine 人脸混合。
     * boxes 为全卡像素坐标 (left,top,right,bottom)。
     */
    fun buildFaceMask(w: Int, h: Int, boxes: List<Rect>): Bitmap? {
        if (boxes.isEmpty() || w <= 0 || h <= 0) return null
        val mw = 512
        // The mask is always 512 wide and keeps the card's aspect, e.g. a 1200x1800 card gives a
        // 512x768 mask.
        val mh = (h.toFloat() / w * 512f).toInt().coerceAtLeast(1)
        val mask = IntArray(mw * mh)
        val sx = mw.toFloat() / w
        val sy = mh.toFloat() / h
        var any = false
        for (r in boxes) {
            // Coordinates are clamped into the mask, and right/bottom are treated as inclusive by
            // the fill loops below.
            val x0 = (r.left * sx).toInt().coerceIn(0, mw - 1)
            val x1 = (r.right * sx).toInt().coerceIn(0, mw - 1)
            val y0 = (r.top * sy).toInt().coerceIn(0, mh - 1)
            val y1 = (r.bottom * sy).toInt().coerceIn(0, mh - 1)
            // A box that collapses to zero width or height after scaling is skipped.
            if (x1 <= x0 || y1 <= y0) continue
            for (yy in y0..y1) {
                val row = yy * mw
                for (xx in x0..x1) mask[row + xx] = 0xFF000000.toInt()
            }
            any = true
        }
        // If no box survived, there is no mask at all rather than an empty one.
        if (!any) return null
        // 简单 3x3 box blur × 3 羽化边界（人脸边缘不突兀）
        val tmp = IntArray(mw * mh)
        // Each pass averages only the in-bounds neighbours, so border pixels use 4 or 6 samples
        // instead of 9. Only alpha is written, and RGB stays zero.
        repeat(3) {
            for (yy in 0 until mh) {
                for (xx in 0 until mw) {
                    var sum = 0; var n = 0
                    for (dy in -1..1) for (dx in -1..1) {
                        val ny = yy + dy; val nx = xx + dx
                        if (ny in 0 until mh && nx in 0 until mw) {
                            sum += mask[ny * mw + nx] ushr 24 and 0xFF; n++
                        }
                    }
                    val a = if (n > 0) sum / n else 0
                    tmp[yy * mw + xx] = (a shl 24)
                }
            }
            // The copy-back is what makes each later pass blur the previous pass's output.
            System.arraycopy(tmp, 0, mask, 0, tmp.size)
        }
        return Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888).apply {
            setPixels(mask, 0, mw, 0, 0, mw, mh)
        }
    }

    /**
     * Returns null for the low-light style when there is no context or the model fails to load.
     */
    fun apply(bmp: Bitmap, style: Style, strength: Float = 1f, faceMask: Bitmap? = null, context: android.content.Context? = null): Bitmap? {
        val src = fitForColor(bmp)
        // TORVOTRA 风格（ONNX）：strength 直接作为模型输出强度
        if (style.useOnnxModel && context != null) {
            // A non-null ONNX result is returned as is, with no style adjustments. On null, the
            // code falls through to the rule path, which uses torvotraStyle because that style
            // sets useTorvotraStyle.
            TorvotraToneOnnx.apply(context, src, strength)?.let { return it }
            android.util.Log.w("AiColorModes", "ONNX 不可用，回退规则版")
        }
        if (style.needsModel == ModelKind.ZERO_DCE) {
            // 低光增强：本地 Zero-DCE 模型
            if (context != null) {
                LightboxLocalColorEngine.load(context)
                if (LightboxLocalColorEngine.isLoaded()) {
                    // This path ignores strength and faceMask.
                    return LightboxLocalColorEngine.enhance(src, 8.0)
                } else {
                    android.util.Log.e("AiColor", "Zero-DCE 模型加载失败，低光增强不可用")
                }
            }
            return null
        }
        val p = if (style.useTorvotraStyle) AutoColorEngine.torvotraStyle(src, faceMask) else AutoColorEngine.analyze(src, faceMask)
        // Copying the gains keeps the offsets below from changing p.
        val wb = FloatArray(3) { p.wbGain[it] }
        // Example: tempOffset 0.10 scales R by 1.10, G by 1.01 and B by 0.90.
        if (style.tempOffset != 0f) {
            wb[0] *= (1f + style.tempOffset)
            wb[1] *= (1f + style.tempOffset * 0.1f)
            wb[2] *= (1f - style.tempOffset)
        }
        if (style.tintOffset != 0f) {
            wb[0] *= (1f + style.tintOffset)
            wb[2] *= (1f + style.tintOffset)
        }
        // Example: target 0.30 with satBefore 0.20 gives 1.5. With satBefore 0.40 it gives 0.75,
        // which is raised to 1, so targets never desaturate. Black-and-white reaches 0 only
        // through satMul.
        val sat = (style.satTarget?.let { t ->
            if (p.satBefore > 0.02f) (t / p.satBefore).coerceIn(1f, 1.6f) else 1f
        } ?: (p.saturation * style.satMul)).coerceIn(0f, 1.8f)
        // Example: target 0.82 with p05 0.1 and p95 0.8 gives 0.82/0.7 ≈ 1.17. The spread is
        // floored at 0.05, and missing percentiles give 1.
        val con = (style.contrastTarget?.let { t ->
            val s = p.p05; val e = p.p95
            if (s != null && e != null) (t / (e - s).coerceAtLeast(0.05f)).coerceIn(1f, 1.3f) else 1f
        } ?: (p.contrast * style.contrastMul)).coerceIn(1f, 1.3f)
        // brightMul 1.02 adds log2(1.02) ≈ 0.029 EV. The total stays within ±0.4 EV.
        val expEv = (p.exposureEv + log2(style.brightMul)).coerceIn(-0.4f, 0.4f)
        // The face flag is set only when the style is faceFirst and a mask was actually supplied.
        val fp = AutoColorEngine.Params(wb, expEv, con, sat, style.faceFirst && faceMask != null)
        return AutoColorEngine.apply(src, fp, strength, if (style.faceFirst) faceMask else null)
    }
}
