/*
 * Exposes capture callbacks; by default the preview callback reads null and drops any assignment.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.model.CameraPhoto

/**
 * 相机设备拍摄照片回调宿主。
 */
interface CameraPhotoCallbackHost {
    var onPhotoCaptured: ((CameraPhoto) -> Unit)?
    var onPhotoPreviewCaptured: ((CameraPhoto) -> Unit)? get() = null; set(_) {}
}
