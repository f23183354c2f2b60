package com.torvotra.instantprint.ui

import com.torvotra.instantprint.data.remote.CloudPhotoState

/**
 * State of one photo as a value with only val fields; change it through copy(). A new item starts
 * PENDING in the CACHED phase with no failure kind, retryable, with zero retries. Equality covers
 * every field, so a progress change alone makes an unequal item.
 */
data class PhotoLiveItem(
    val id: String,
    val uri: String,
    val filename: String,
    val size: Long,
    val contentType: String,
    val width: Int,
    val height: Int,
    val dateTaken: Long = 0L,
    val uploadCategoryId: Int? = null,
    val uploadCategoryLocked: Boolean = false,
    val status: PhotoLiveUploadStatus = PhotoLiveUploadStatus.PENDING,
    val remotePhotoId: Long = 0L,
    val progress: Int = 0,
    val revoked: Boolean = false,
    val isNewPhoto: Boolean = true,
    val starRating: Int = 0,
    val isProtected: Boolean = false,
    val isCorrupted: Boolean = false,
    // Cloud status of the photo; null when none is known.
    val cloudState: CloudPhotoState? = null,
    val cloudStatusStale: Boolean = false,
    val remoteShowUrl: String? = null,
    val remoteHidden: Boolean = false,
    val awaitingRetouch: Boolean = false,
    val pendingPreview: Boolean = false,
    val failReason: String? = null,
    // Where the item is in its upload lifecycle, why it failed, and whether a retry is allowed.
    val phase: UploadPhase = UploadPhase.CACHED,
    val failureKind: UploadFailureKind = UploadFailureKind.NONE,
    val retryable: Boolean = true,
    val retryCount: Int = 0,
    // CRC64 checksum as text; null when not available.
    val crc64: String? = null,
    val duplicateOverride: Boolean = false,
    val placeholderUri: String? = null,
    val pendingOriginal: Boolean = false,
    val pendingSince: Long = 0L,
) {
    /** 日志里用的短 id：id 的末 8 位。 */
    val shortId: String get() = id.takeLast(8)
}
