/*
 * Toasts the failure count if any photos failed to save, and starts uploads only while the
 * imported album is still selected.
 */
package com.torvotra.instantprint.ui


internal fun PhotoLiveViewModel.reportImportResult(
    failed: Int,
    imported: Int,
    albumId: Int,
) {
    if (failed > 0) {
        _toastMessage.value = "${failed} 张照片未能保存，请检查手机存储后重试"
    }
    if (imported > 0 && _selectedAlbumId.value == albumId) {
        uploadImportedPhotosIfNeeded()
    }
}
