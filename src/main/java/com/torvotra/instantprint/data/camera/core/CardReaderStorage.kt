/*
 * Immutable record pairing a device storage id with its partition index and label.
 */
package com.torvotra.instantprint.data.camera.core

data class CardReaderStorage(
    val storageId: Int,
    val partitionIndex: Int,
    val label: String,
)
