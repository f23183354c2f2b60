/*
 * Lists every state a photo transfer task can report.
 */
package com.torvotra.instantprint.data.model

enum class TransferStatus {
    PENDING,
    DOWNLOADING,
    DOWNLOADED,
    UPLOADING,
    COMPLETED,
    ERROR,
    CANCELLED
}
