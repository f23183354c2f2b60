package com.torvotra.instantprint.ui

/**
 * States a single photo upload can be in.
 */
enum class PhotoLiveUploadStatus {
    PENDING,
    QUEUED,
    UPLOADING,
    SUCCESS,
    FAILED,
    SKIPPED
}
