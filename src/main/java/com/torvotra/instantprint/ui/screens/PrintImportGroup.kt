package com.torvotra.instantprint.ui.screens

import com.torvotra.instantprint.data.model.CameraPhoto

/**
 * Equality compares bucketStart, label and photos, so matching buckets with different photos
 * differ.
 */
data class PrintImportGroup(
    val bucketStart: Long,
    val label: String,
    val photos: List<CameraPhoto>
)
