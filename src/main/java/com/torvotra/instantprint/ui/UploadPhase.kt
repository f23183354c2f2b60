/*
 * Enumerates upload stages from CACHED through DISPLAYED, plus a FAILED state.
 */
package com.torvotra.instantprint.ui

enum class UploadPhase {
    CACHED,
    QUEUED,
    COMPRESSING,
    CHECKING,
    UPLOADING,
    CONFIRMING,
    AWAITING_CONFIRMATION,
    SERVER_PROCESSING,
    DISPLAYED,
    FAILED
}
