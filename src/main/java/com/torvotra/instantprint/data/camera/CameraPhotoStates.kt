/*
 * Photo ids grouped by upload state, with a per-id lookup and counts over all four sets.
 */
package com.torvotra.instantprint.data.camera

/** 照片上传状态集合（每个状态一个 id 集合）。 */
data class CameraPhotoStates(
    val pending: Set<String> = emptySet(),
    val uploading: Set<String> = emptySet(),
    val uploaded: Set<String> = emptySet(),
    val failed: Set<String> = emptySet()
) {
    /**
     * Sets are checked in a fixed order, so an id in several sets reports the first match.
     */
    fun stateOf(id: String): CameraPhotoUploadState? = when {
        uploading.contains(id) -> CameraPhotoUploadState.UPLOADING
        uploaded.contains(id) -> CameraPhotoUploadState.UPLOADED
        failed.contains(id) -> CameraPhotoUploadState.FAILED
        pending.contains(id) -> CameraPhotoUploadState.PENDING
        else -> null
    }

    val total: Int get() = pending.size + uploading.size + uploaded.size + failed.size
    /**
     * True when only uploaded may hold ids, including when all four sets are empty.
     */
    val isAllDone: Boolean get() = pending.isEmpty() && uploading.isEmpty() && failed.isEmpty()
}
