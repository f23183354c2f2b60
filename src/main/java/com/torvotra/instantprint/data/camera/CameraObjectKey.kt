/*
 * Derives a stable identifier for a camera object: the trimmed, lowercased filename, the size and
 * any positive capture time are joined with '|' and hashed to lowercase MD5 hex, recomputed on
 * each uniqueId read.
 */
package com.torvotra.instantprint.data.camera

import java.security.MessageDigest

/**
 * 相机对象的稳定标识。
 */
data class CameraObjectKey(
    val filename: String,
    val size: Long,
    val captureTime: Long = 0L
) {
    /**
     * 根据文件名 + 大小生成稳定 ID（MD5）。
     */
    fun getUniqueId(): String {
        // 如果有 captureTime，也加入摘要，区分同名同大小的照片
        val rawString = buildString {
            append(filename.trim().lowercase())
            append('|').append(size)
            // A zero or negative captureTime is left out; e.g. " IMG_1.JPG" with size 100 hashes
            // "img_1.jpg|100".
            if (captureTime > 0) append('|').append(captureTime)
        }
        return md5Hex(rawString)
    }

    /** Property form of [getUniqueId], as the checkpoint store reads it. */
    @get:JvmName("uniqueIdValue")
    val uniqueId: String get() = getUniqueId()

    companion object {
        private fun md5Hex(text: String): String {
            return try {
                val md = MessageDigest.getInstance("MD5")
                val digest = md.digest(text.toByteArray(Charsets.UTF_8))
                // Masking with 0xff keeps each signed byte to exactly two hex digits.
                digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
            } catch (e: Exception) {
                // 兜底：不应发生
                Integer.toHexString(text.hashCode())
            }
        }
    }
}
