package com.torvotra.instantprint.data.camera

/**
 * 相机厂商 USB Vendor ID 列表
 *
 * - [isCameraVendor]：判定 Vendor ID 是否属于已知相机厂商
 * - [brandOf]：将 Vendor ID 映射到品牌
 */
object CameraVendorIds {

    /**
     * These are USB vendor IDs, compared with UsbDevice.vendorId.
     */
    const val CANON = 0x04A9
    const val NIKON = 0x04B0
    const val SONY = 0x054C
    const val FUJIFILM = 0x04CB
    const val PENTAX = 0x25FB
    const val PANASONIC = 0x04DA
    const val RICOH = 0x05CA

    /**
     * Keep this set in step with brandOf: an ID only here is treated as a camera but maps to
     * UNKNOWN.
     */
    private val KNOWN_CAMERA_VENDORS = setOf(
        CANON,      // 佳能 0x04A9
        NIKON,      // 尼康 0x04B0
        SONY,       // 索尼 0x054C
        FUJIFILM,   // 富士 0x04CB
        PENTAX,     // 宾得 0x25FB
        PANASONIC,  // 松下 0x04DA
        RICOH       // 理光 0x05CA
    )

    fun isCameraVendor(vendorId: Int): Boolean = vendorId in KNOWN_CAMERA_VENDORS

    /** 将 Vendor ID 映射到品牌枚举；未知 Vendor 返回 [CameraBrand.UNKNOWN] */
    fun brandOf(vendorId: Int): CameraBrand = when (vendorId) {
        CANON -> CameraBrand.CANON
        NIKON -> CameraBrand.NIKON
        SONY -> CameraBrand.SONY
        FUJIFILM -> CameraBrand.FUJIFILM
        PANASONIC -> CameraBrand.PANASONIC
        RICOH -> CameraBrand.RICOH
        PENTAX -> CameraBrand.PENTAX
        else -> CameraBrand.UNKNOWN
    }

    /**
     * Counts the set only, not the brandOf branches.
     */
    fun getKnownVendorCount(): Int = KNOWN_CAMERA_VENDORS.size
}
