/*
 * Upload modes, each pairing a string resource key and description with whether it needs the
 * connected camera's marked-upload capability and which marked type it uses. Only PROTECTED and
 * RATED need that capability.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机上传模式。
 *
 *   - AUTO：连接后新拍摄的照片自动上传
 *   - MANUAL：手动点击照片上传
 *   - PROTECTED：通过相机锁定选择照片上传（需相机支持）
 *   - RATED：通过相机标记选择照片上传（需相机支持）
 */
enum class CameraUploadMode(
    val labelKey: String,
    val desc: String,
    val requiresCameraCapability: Boolean,
    val supportType: CameraMarkedUploadType?,
) {
    AUTO(
        "list_upload_photo_alert_auto_intro",
        "连接后新拍摄的照片将自动上传，省心模式",
        requiresCameraCapability = false,
        supportType = null,
    ),
    MANUAL(
        "list_upload_photo_alert_manual_intro",
        "拍摄间隙点击照片上传，把控照片质量",
        requiresCameraCapability = false,
        supportType = null,
    ),
    PROTECTED(
        "list_upload_photo_alert_lock_intro",
        "拍摄间隙通过相机锁定选择照片上传，确保照片质量",
        requiresCameraCapability = true,
        supportType = CameraMarkedUploadType.PROTECTED,
    ),
    RATED(
        "list_upload_photo_alert_rate_intro",
        "拍摄间隙通过相机标记选择照片上传，把控照片质量",
        requiresCameraCapability = true,
        supportType = CameraMarkedUploadType.RATED,
    );

    /** 按当前相机的支持度判断该模式是否可用 */
    fun isAvailableOn(capability: CameraMarkedUploadSupportType?): Boolean {
        // Modes without a capability requirement pass even when the capability is null or
        // NOT_SUPPORTED.
        if (!requiresCameraCapability) return true
        return capability != null && capability != CameraMarkedUploadSupportType.NOT_SUPPORTED
    }

    /** 按当前相机的支持度判断该模式是否完整支持 */
    fun isFullySupportedOn(capability: CameraMarkedUploadSupportType?): Boolean {
        if (!requiresCameraCapability) return true
        // Stricter than isAvailableOn: any capability other than FULL_SUPPORTED, including null,
        // fails here, so a mode can be available yet not fully supported.
        return capability == CameraMarkedUploadSupportType.FULL_SUPPORTED
    }
}
