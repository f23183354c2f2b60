package com.torvotra.instantprint.data.camera.core

/**
 * Tracks the state of a single storage slot within a camera body.
 */
data class StorageSlot(
    val storageId: Int,
    val isAvailable: Boolean = true,
    val index: Int = 0,
    val systemName: String? = null
) {
    companion object {
        /**
         * Only the first slot is available at start; the second sits at index 1 and is marked
         * unavailable.
         */
        val PANASONIC_LOCAL_SLOTS = listOf(
            StorageSlot(storageId = 0x00010001, isAvailable = true, index = 0),
            StorageSlot(storageId = 0x00020000, isAvailable = false, index = 1)
        )
    }
}
