package com.torvotra.instantprint.data.camera

/**
 * 相机上传标记类型。
 */
enum class CameraMarkedUploadType {
    /** 保护标记 */
    PROTECTED,
    /** 评级标记 */
    RATED
}
