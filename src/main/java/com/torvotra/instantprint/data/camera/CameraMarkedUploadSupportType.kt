/*
 * Four support levels for marked upload, each with an integer code and a description; fromRawValue
 * turns a code back into its level.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机标记上传的支持程度。
 */
enum class CameraMarkedUploadSupportType(
    val rawValue: Int,
    val desc: String
) {
    /** 不支持，应隐藏该上传模式。 */
    NOT_SUPPORTED(0, "不支持，隐藏该上传模式"),

    /** 仅在相机已连接时可检测。 */
    ONLY_DETECT_WHEN_CONNECTED(1, "仅相机连接状态下可检测"),

    /** 仅在连接扫描阶段可识别。 */
    ONLY_BATCH_SCAN_WHEN_CONNECTING(2, "仅连接时的批量扫描阶段可识别"),

    /** 完全支持，可随时使用。 */
    FULL_SUPPORTED(3, "完全支持，随时可用");

    companion object {
        fun fromRawValue(value: Int): CameraMarkedUploadSupportType {
            // Unknown codes, such as 7 or -1, fall back to NOT_SUPPORTED instead of throwing, so
            // an unrecognized value hides the upload mode.
            return entries.firstOrNull { it.rawValue == value } ?: NOT_SUPPORTED
        }
    }
}
