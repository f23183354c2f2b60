/*
 * Tracks one uploaded photo through composing and printing, with times, counts, status and error
 * text; a new record gets a random UUID id and the current time.
 */
package com.torvotra.instantprint.data.model

import java.util.UUID

data class PhotoLifecycleRecord(
    val id: String = UUID.randomUUID().toString(),
    val phoneUploadName: String,
    val composedFilename: String? = null,
    val uploadTime: Long = System.currentTimeMillis(),
    val composedTime: Long? = null,
    val printedTime: Long? = null,
    val requestedCount: Int = 1,
    val printedCount: Int = 0,
    val status: PhotoLifecycleStatus = PhotoLifecycleStatus.UPLOADED,
    val fileSizeBytes: Long = 0,
    val errorMessage: String? = null,
    val uploadResponse: String? = null
) {
    /**
     * Picks the largest unit that reaches 1: 1536 bytes gives 1.5 KB, 512 gives 512 B.
     */
    fun formattedFileSize(): String {
        val mb = fileSizeBytes / (1024.0 * 1024.0)
        val kb = fileSizeBytes / 1024.0
        return when {
            mb >= 1 -> "%.2f MB".format(mb)
            kb >= 1 -> "%.1f KB".format(kb)
            else -> "$fileSizeBytes B"
        }
    }
}
