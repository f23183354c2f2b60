package com.torvotra.instantprint.ui.screens

import android.content.Context
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.text.SimpleDateFormat
import java.util.Locale

// 文件名中的拍摄时间：yyyyMMdd 与 HHmmss，中间可有 _ 或 -，如 IMG_20240308_143012.jpg
private val FILENAME_TIME = Regex("""(20\d{2})(\d{2})(\d{2})[_-]?(\d{2})(\d{2})(\d{2})""")

/** 从文件名解析拍摄时间（本地时区毫秒）；没有合法的日期时间时返回 null。 */
internal fun parseFilenameTakenTime(filename: String?): Long? {
    val m = FILENAME_TIME.find(filename ?: return null) ?: return null
    val (y, mo, d, h, mi, s) = m.destructured
    return try {
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { isLenient = false }.parse("$y$mo$d$h$mi$s")?.time
    } catch (_: Exception) {
        null
    }
}

/** 读本地照片 EXIF 的拍摄时间（DateTimeOriginal，缺失时 DateTime）；读不到返回 null。 */
internal fun resolveLocalPhotoTakenTime(context: Context, uri: String?): Long? {
    if (uri.isNullOrBlank()) return null
    return try {
        val parsed = Uri.parse(uri)
        val exif = if (parsed.scheme == null || parsed.scheme == "file") {
            ExifInterface(parsed.path ?: uri)
        } else {
            context.contentResolver.openInputStream(parsed)?.use { ExifInterface(it) } ?: return null
        }
        val raw = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif.getAttribute(ExifInterface.TAG_DATETIME) ?: return null
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(raw)?.time
    } catch (_: Exception) {
        null
    }
}
