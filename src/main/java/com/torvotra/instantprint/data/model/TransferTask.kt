/*
 * Pairs a camera photo with its transfer status, progress and optional error, starting PENDING at
 * 0.
 */
package com.torvotra.instantprint.data.model

data class TransferTask(
    val photo: CameraPhoto,
    val status: TransferStatus = TransferStatus.PENDING,
    val progress: Int = 0,
    val error: String? = null
)
