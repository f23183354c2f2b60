/*
 * Each device category carries a fixed Chinese display label in its label property.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 前台/诊断用的设备类型标签。
 */
enum class MtpPerceivedDeviceType(val label: String) {
    PTP_CAMERA("PTP相机"),
    MTP_CAMERA("MTP相机"),
    MASS_STORAGE("大容量存储"),
    CARD_READER("读卡器"),
    PERIPHERAL("厂商自定义外设"),
    UNKNOWN("未知"),
}
