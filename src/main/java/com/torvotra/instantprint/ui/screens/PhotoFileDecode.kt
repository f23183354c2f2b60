package com.torvotra.instantprint.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

// 查看/打印预览用的解码最大边
private const val VIEWER_MAX_SIDE = 1920

/** 解码本地照片：按 [maxSide] 以 2 的幂降采样，并按 EXIF 方向旋转；失败返回 null。 */
internal fun decodeFileWithExifOrientation(path: String?, maxSide: Int = VIEWER_MAX_SIDE): Bitmap? {
    if (path.isNullOrEmpty()) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bmp = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
    val degrees = try {
        ExifInterface(path).rotationDegrees
    } catch (_: Exception) {
        0
    }
    if (degrees == 0) return bmp
    val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    if (rotated !== bmp) bmp.recycle()
    return rotated
}

internal fun decodeSampledCameraPhoto(path: String?): Bitmap? = decodeFileWithExifOrientation(path)

internal fun decodeSkippedPhotoWithExifOrientation(path: String?, maxSide: Int): Bitmap? =
    decodeFileWithExifOrientation(path, maxSide)

internal fun decodeViewerBitmap(path: String?): Bitmap? = decodeFileWithExifOrientation(path)
