/*
 * Turns an image behind a Uri into JPEG bytes plus its displayed width and height, in one of two
 * modes. The tier mode (compress) first checks whether the source can be passed through untouched.
 * Otherwise it rotates by EXIF and shrinks to a long-edge cap in one matrix pass, then searches
 * for the highest JPEG quality that fits a byte target. The auto mode (autoCompress) starts from
 * the decoded size and shrinks over up to four rounds until the bytes fit a hard limit. Both modes
 * read the whole source into memory, open the Uri a second time for EXIF, and share
 * compressToTarget for the quality search.
 */
package com.torvotra.instantprint.data.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * 图片压缩工具：把照片压到 super_hd/hd/sd 档的最长边与目标体积以内。
 * 纯 Bitmap API。
 */
object ImageCompressor {
    /**
     * Width and height describe the image as displayed, after EXIF rotation; for a passthrough
     * result, bytes is the untouched source.
     */
    data class CompressedImage(val bytes: ByteArray, val width: Int, val height: Int)

    // 档位目标：最长边上限(px) + 目标体积(bytes)
    private const val SUPER_HD_MAX_EDGE = 6000
    private const val HD_MAX_EDGE = 4000
    private const val SD_MAX_EDGE = 3000

    private const val SUPER_HD_TARGET_BYTES = 7L * 1024 * 1024   // 7MB
    private const val HD_TARGET_BYTES = 4L * 1024 * 1024         // 4MB
    private const val SD_TARGET_BYTES = 2L * 1024 * 1024         // 2MB

    /**
     * Auto mode aims its quality search at 95% of the hard limit, so a 10 MB limit searches toward
     * 9.5 MB while any result up to the full 10 MB is accepted.
     */
    private const val AUTO_SAFETY_RATIO = 0.95
    /**
     * Auto decoding doubles inSampleSize only while the halved long edge stays at least this many
     * pixels.
     */
    private const val AUTO_DECODE_MAX_EDGE = 8192
    /**
     * Auto mode never scales the decoded bitmap below a long edge of this many pixels.
     */
    private const val AUTO_MIN_EDGE = 1200
    private const val AUTO_MAX_ROUNDS = 4
    /**
     * Quality floor for auto mode, higher than the default floor of 30 used by the tier mode.
     */
    private const val AUTO_MIN_QUALITY = 72

    /** 该档位允许的最长边（像素）。未知档位返回 -1。 */
    fun maxEdgeFor(level: String): Int = when (level) {
        "super_hd" -> SUPER_HD_MAX_EDGE
        "hd" -> HD_MAX_EDGE
        "sd" -> SD_MAX_EDGE
        else -> -1
    }

    /** 该档位目标体积（用于跳过小图直传）。未知档位返回 -1。 */
    fun targetBytesFor(level: String): Long = when (level) {
        "super_hd" -> SUPER_HD_TARGET_BYTES
        "hd" -> HD_TARGET_BYTES
        "sd" -> SD_TARGET_BYTES
        else -> -1L
    }

    /** 把 Uri 指向的图片压到目标档位；返回 null 表示无法处理。 */
    fun compress(context: Context, uri: Uri, maxEdge: Int, targetBytes: Long): CompressedImage? {
        // Reads the whole stream into memory; a null stream or any exception while opening or
        // reading yields null.
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { null } ?: return null
        return compress(bytes, uri, context, maxEdge, targetBytes)
    }

    /** 把 Uri 指向的图片编码到 hardBytes 以内，必要时逐轮缩小尺寸；返回 null 表示无法处理。 */
    fun autoCompress(context: Context, uri: Uri, hardBytes: Long): CompressedImage? {
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) { null } ?: return null
        return autoCompress(bytes, uri, context, hardBytes)
    }

    private fun autoCompress(srcBytes: ByteArray, uri: Uri, context: Context, hardBytes: Long): CompressedImage? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, bounds)
        // The bounds pass decodes no pixels; a non-positive size means the bytes could not be read
        // as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val orient = readOrientation(context, uri)

        var inSampleSize = 1
        val longSrc = Math.max(bounds.outWidth, bounds.outHeight)
        // For example, a 20000 px long edge gives 20000/2 = 10000 ≥ 8192, so inSampleSize becomes
        // 2; then 20000/4 = 5000 stops the loop, and the bitmap decodes at about 10000 px.
        while (longSrc / (inSampleSize * 2) >= AUTO_DECODE_MAX_EDGE) inSampleSize *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val rawBitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, decodeOpts) ?: return null

        // Only the three rotate tags are honoured; every other orientation value, mirrored ones
        // included, leaves the pixels as decoded.
        val angle = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        var decoded = rawBitmap
        if (angle != 0f) {
            val matrix = Matrix().apply { postRotate(angle) }
            val rotated = try {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            } catch (e: Exception) { null }
            // If rotation throws, the unrotated bitmap is kept and its size is reported; the old
            // bitmap is recycled only when createBitmap returned a new instance.
            if (rotated != null && rotated !== decoded) {
                decoded.recycle()
                decoded = rotated
            }
        }

        // encodeUnderLimit does not recycle its input, so the decoded bitmap is freed here after
        // encoding.
        val result = encodeUnderLimit(decoded, hardBytes)
        decoded.recycle()
        return result
    }

    private fun compress(srcBytes: ByteArray, uri: Uri, context: Context, maxEdge: Int, targetBytes: Long): CompressedImage? {
        // 1) 只读边界，得到原图宽高
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val rawW = bounds.outWidth
        val rawH = bounds.outHeight

        // 2) 读取 EXIF 方向，交换宽高得到"显示时"的宽高（手机照片 90/270 是常事）
        val orient = readOrientation(context, uri)
        // For 90 and 270 the stored sides are swapped to get displayed dimensions; a stored
        // 4000x3000 photo tagged ROTATE_90 is treated as 3000x4000.
        val swap = orient == ExifInterface.ORIENTATION_ROTATE_90 ||
            orient == ExifInterface.ORIENTATION_ROTATE_270
        val w = if (swap) rawH else rawW
        val h = if (swap) rawW else rawH
        val longW = max(w, h)

        // 3) 无需处理：已在限制内且不超过目标体积 → 原样上传
        if (srcBytes.size <= targetBytes && longW <= maxEdge) {
            // Passthrough returns the original bytes, so their EXIF orientation stays in the file
            // and is not applied to the pixels.
            return CompressedImage(srcBytes, w, h)
        }

        // 4) 计算目标尺寸 + inSampleSize
        val ratio = if (longW > maxEdge) maxEdge.toFloat() / longW else 1f
        // With 3000x4000 and maxEdge 3000, ratio is 0.75 and the output is 2250x3000; toInt
        // truncates and each side is kept at least 1.
        val outW = (w * ratio).toInt().coerceAtLeast(1)
        val outH = (h * ratio).toInt().coerceAtLeast(1)
        var inSampleSize = 1
        // The halved long edge must still reach maxEdge, so sampling never takes the decode below
        // the target; 13000 px with maxEdge 3000 gives 4, since 13000/8 = 1625 is too small.
        while (longW / (inSampleSize * 2) >= maxEdge) inSampleSize *= 2

        // 5) 解码大图
        val decodeOpts = BitmapFactory.Options().apply {
            this.inSampleSize = inSampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, decodeOpts) ?: return null

        // 6) Matrix 一次完成：EXIF 旋转（顺时针度数）+ 缩放
        val angle = when (orient) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val matrix = Matrix()
        if (angle != 0f) matrix.postRotate(angle)
        // Scale factors are measured against the post-rotation size because postScale applies
        // after postRotate; a 90° turn swaps the decoded width and height.
        val rotW = if (angle % 180f == 0f) bitmap.width else bitmap.height
        val rotH = if (angle % 180f == 0f) bitmap.height else bitmap.width
        val sx = outW.toFloat() / rotW.toFloat()
        val sy = outH.toFloat() / rotH.toFloat()
        // Scaling is skipped when the sampled, rotated size already equals the target.
        if (outW != rotW || outH != rotH) matrix.postScale(sx, sy)

        var scaled: Bitmap
        try {
            scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } catch (e: Exception) {
            scaled = bitmap
        }
        // createBitmap can hand back the source itself, and on failure the source is reused, so
        // the source is recycled only when a distinct bitmap came back.
        if (scaled !== bitmap) bitmap.recycle()

        // Reaching here means the source exceeded targetBytes or maxEdge, so the output is always
        // re-encoded as JPEG, even when only the edge was too long.
        val out = compressToTarget(scaled, targetBytes)
        scaled.recycle()
        return CompressedImage(out, outW, outH)
    }

    /** 二分质量逼近目标体积；没有一轮达标时按质量下限编码。 */
    private fun compressToTarget(scaled: Bitmap, target: Long, minQuality: Int = 30, tryMaxQualityFirst: Boolean = false): ByteArray {
        // Auto mode first tries quality 100 and keeps it if it already fits.
        if (tryMaxQualityFirst) {
            val first = encodeJpeg(scaled, 100)
            if (first.size <= target) return first
        }

        // With minQuality 30 the first mid is 65: if it fits, lo becomes 65 and the next mid is
        // 82, else hi becomes 65 and the next is 47; best ends as the highest fitting quality
        // tried.
        var lo = minQuality
        var hi = 100
        var best: ByteArray? = null
        var bestQuality = lo
        // 6 轮二分 quality，区间为 [minQuality, 100]
        repeat(6) {
            val mid = (lo + hi) / 2
            val cand = encodeJpeg(scaled, mid)
            if (cand.size <= target) { best = cand; bestQuality = mid; lo = mid } else { hi = mid }
        }
        // When no trial fits, bestQuality is still minQuality, so the result is encoded at the
        // floor and may exceed target.
        return best ?: encodeJpeg(scaled, bestQuality)
    }

    /** 逐轮按体积比例缩小尺寸并编码，直到不超过 hardBytes；最短缩放比例由 AUTO_MIN_EDGE 限定。 */
    private fun encodeUnderLimit(bitmap: Bitmap, hardBytes: Long): CompressedImage? {
        val baseW = bitmap.width
        val baseH = bitmap.height
        val baseLong = max(baseW, baseH)
        if (baseLong <= 0) return null
        // safeTarget is what the quality search aims at; hardBytes is what a round accepts.
        val safeTarget = (hardBytes * AUTO_SAFETY_RATIO).toLong()
        // A 6000 px long edge gives 1200/6000 = 0.2; bitmaps at or under 1200 px get 1.0 and are
        // never shrunk.
        val minEdgeRatio = min(1.0, AUTO_MIN_EDGE.toDouble() / baseLong.toDouble())
        var ratio = 1.0
        var lastCompressed: CompressedImage? = null

        repeat(AUTO_MAX_ROUNDS) {
            val outW = max(1, (baseW * ratio).roundToInt())
            val outH = max(1, (baseH * ratio).roundToInt())
            // At ratio 1.0 the input bitmap is encoded directly; scaled copies are freed after
            // each round.
            val scaled = if (outW == baseW && outH == baseH) {
                bitmap
            } else {
                Bitmap.createScaledBitmap(bitmap, outW, outH, true)
            }
            val jpg = compressToTarget(scaled, safeTarget, minQuality = AUTO_MIN_QUALITY, tryMaxQualityFirst = true)
            if (scaled !== bitmap) scaled.recycle()
            lastCompressed = CompressedImage(jpg, outW, outH)

            if (jpg.size <= hardBytes) return lastCompressed

            // JPEG size tracks pixel area, hence the square root, plus a further 4% margin; 19 MB
            // against a 9.5 MB safe target gives ratio × sqrt(0.5) × 0.96 ≈ 0.68.
            val nextRatio = ratio * sqrt(safeTarget.toDouble() / jpg.size.toDouble()) * 0.96
            // A step at or below the floor is clamped to the floor once; if this round already ran
            // at the floor, the oversized result is returned.
            if (nextRatio <= minEdgeRatio) {
                if (ratio <= minEdgeRatio) return lastCompressed
                ratio = minEdgeRatio
            } else {
                ratio = nextRatio
            }
        }

        // After four rounds the last result is returned even if it is still larger than hardBytes,
        // so callers must check its size.
        return lastCompressed
    }

    private fun encodeJpeg(bitmap: Bitmap, quality: Int): ByteArray {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        return baos.toByteArray()
    }

    private fun readOrientation(context: Context, uri: Uri): Int { return try {
        // File Uris are read by path; a file Uri without a path counts as normal orientation.
        if (uri.scheme == "file") {
            ExifInterface(uri.path ?: return ExifInterface.ORIENTATION_NORMAL)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } else {
            // Other schemes open the Uri again through the content resolver; a null stream or any
            // failure also gives ORIENTATION_NORMAL.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        }
    } catch (e: Exception) { ExifInterface.ORIENTATION_NORMAL } }
}
