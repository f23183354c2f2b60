/*
 * Immutable record of one photo on a storage, keyed by device handle; formatCode defaults to 0.
 */
package com.torvotra.instantprint.data.camera.core

data class CardReaderPhotoMeta(
    val handle: Int,
    val name: String,
    val size: Long,
    val dateTaken: Long,
    val storageLabel: String,
    val formatCode: Int = 0,
)
