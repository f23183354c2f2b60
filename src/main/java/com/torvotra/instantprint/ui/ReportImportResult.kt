package com.torvotra.instantprint.ui

import kotlin.jvm.internal.Ref

private fun PhotoLiveViewModel.reportImportResult(
    failed: Ref.IntRef,
    imported: Ref.IntRef,
    albumId: Int,
) {
    if (failed.element > 0) {
        _toastMessage.value = "${failed.element} 张照片未能保存，请检查手机存储后重试"
    }
    // Upload only if the imported album is still the selected one.
    if (imported.element > 0 && _selectedAlbumId.value == albumId) {
        uploadImportedPhotosIfNeeded()
    }
}
